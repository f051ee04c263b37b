/*
 * Checks DBMessage's status moves without a database. mark claims a message for a producer and
 * counts a try; failed gives AGAIN, or FAILED at the retry limit; markOthers lets another producer
 * take over a claimed message; and succeed ends it. The tests expect a move from the wrong status,
 * or by a producer other than the one holding the message, to throw DBMessageException and leave
 * the message unchanged.
 */
package com.dornenex.astrotrain.client.dbmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DBMessageTest {

    @Test
    void claimedMessageIsRetriedThenTakenOverAndSucceeds() throws Exception {
        DBMessage msg = new DBMessage("order-1", "topic", "body");
        msg.mark("p1");
        assertEquals(MsgStatus.HANDLING, msg.getStatus());
        // The first claim sets the try count to 1.
        assertEquals(1, msg.getRetryTimes());

        assertEquals(MsgStatus.AGAIN, msg.failed("p1", 3, "timeout").getStatus());
        // p2 claims the AGAIN message, making the count 2; p3 then takes it over, making it 3 and
        // becoming its producer.
        msg.mark("p2");
        msg.markOthers("p3");
        assertEquals("p3", msg.getProducerId());
        assertEquals(3, msg.getRetryTimes());
        assertEquals(MsgStatus.SUCCESS, msg.succeed("p3").getStatus());
    }

    @Test
    void failedAtMaxRetryTimesIsFinal() throws Exception {
        DBMessage msg = new DBMessage("order-1", "topic", "body");
        msg.mark("p1");
        // With a limit of 2, the first failure at count 1 gives AGAIN; the second claim makes the
        // count 2, so the next failure gives FAILED and keeps its error text.
        msg.failed("p1", 2, "first");
        msg.mark("p1");
        assertEquals(MsgStatus.FAILED, msg.failed("p1", 2, "second").getStatus());
        assertEquals("second", msg.getErrMsg());
    }

    @Test
    void onlyTheRightStatusAndProducerMayMoveTheMessage() throws Exception {
        DBMessage msg = new DBMessage("order-1", "topic", "body");
        // A new, unclaimed message cannot be taken over.
        assertThrows(DBMessageException.class, () -> msg.markOthers("p1"));
        msg.mark("p1");
        assertThrows(DBMessageException.class, () -> msg.mark("p2"));
        assertThrows(DBMessageException.class, () -> msg.succeed("p2"));
        assertThrows(DBMessageException.class, () -> msg.failed("p2", 3, "err"));
        // The rejected moves left p1's claim as it was.
        assertEquals(MsgStatus.HANDLING, msg.getStatus());
        assertEquals("p1", msg.getProducerId());
    }
}
