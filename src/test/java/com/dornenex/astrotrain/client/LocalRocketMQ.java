/*
 * Starts a name server, then a broker that registers with it, each on a port taken from freePort,
 * with every store file under one temporary folder. Clients connect through getNamesrvAddr. Close
 * stops the broker and then the name server, in the reverse of start order, and deletes the
 * folder.
 */
package com.dornenex.astrotrain.client;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The real RocketMQ 3.2.6 name server and broker, started in this process on 127.0.0.1 with the
 * store in a temporary folder; used by the tests and the example.
 */
public final class LocalRocketMQ implements AutoCloseable {

    /**
     * Both servers and the broker's advertised addresses use loopback, so clients must run on this
     * machine.
     */
    private static final String HOST = "127.0.0.1";

    private final Path home;
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String namesrvAddr;

    public LocalRocketMQ() throws Exception {
        // without it the name server ignores the topics that the broker registers
        System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
        // A new folder per instance keeps the key-value config and the message store of separate
        // instances apart, and lets close remove everything.
        home = Files.createTempDirectory("rocketmq");

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(home.resolve("kvConfig.json").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort());
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        // A failed initialize throws before start, so no half-built server is left running.
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();
        namesrvAddr = HOST + ":" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(namesrvAddr);
        // Both broker addresses are loopback, so the address the broker registers with the name
        // server is one that local clients can reach.
        brokerConfig.setBrokerIP1(HOST);
        brokerConfig.setBrokerIP2(HOST);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(freePort());
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(home.toString());
        store.setStorePathCommitLog(home.resolve("commitlog").toString());
        // The commit log file size is 4 * 1024 * 1024 = 4,194,304 bytes, and the consume queue
        // file size is 20,000.
        store.setMapedFileSizeCommitLog(4 * 1024 * 1024);
        store.setMapedFileSizeConsumeQueue(20 * 1000);
        store.setMaxHashSlotNum(1000);
        store.setMaxIndexNum(4000);
        // The HA port also comes from freePort, so two instances in one JVM do not ask for the
        // same port.
        store.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    @Override
    public void close() throws IOException {
        broker.shutdown();
        namesrv.shutdown();
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order puts each path after its children, so directories are already empty
            // when deleted; a failed delete returns false and is ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system choose a port; the socket closes on return so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
