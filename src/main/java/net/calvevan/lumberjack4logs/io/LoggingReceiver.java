package net.calvevan.lumberjack4logs.io;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * LoggingReceiver receives logging entries from remote socket clients.
 * Each accepted connection gets its own Slurper on a separate daemon thread; this thread only
 * accepts and records them.
 */
public class LoggingReceiver extends Thread {

    private static final Logger LOGGER = Logger.getLogger(LoggingReceiver.class);

    private volatile boolean stop;
    private final List<Slurper> receivers = new ArrayList<>();
    private final ServerSocket mSvrSock;

    /**
     * Constructor.
     *
     * @param port the port to listen on.
     *
     * @throws IOException when the ServerSocket could not be bound to port.
     */
    public LoggingReceiver(final int port) throws IOException {
        this.setDaemon(true);
        mSvrSock = new ServerSocket(port);
    }

    /**
     * Stops thread.
     */
    public void stopThread() {
        // The flag is checked only between accepts; closing the socket ends a waiting accept().
        stop = true;
        closeServerSocket();
    }

    /**
     * Listens to incoming connections and create a Slurper thread for each of these connections.
     */
    @Override
    public void run() {
        LOGGER.info("Thread started");

        try {
            // Loop ends when the stop flag is seen after an accept or when accept throws, as it
            // does once stopThread closes the socket.
            while (!stop) {
                LOGGER.debug("Waiting for a connection");
                final Socket socket = mSvrSock.accept();
                LOGGER.info("Got a connection from " + socket.getInetAddress().getHostName());
                final Slurper receiver = new Slurper(socket);
                final Thread thread = new Thread(receiver);
                receivers.add(receiver);
                thread.setDaemon(true);
                thread.start();
            }
        } catch (final IOException e) {
            LOGGER.error("Error in accepting connections, stopping: " + e);
        }

        // Runs on both exits, so every Slurper started by this receiver is asked to stop once
        // accepting ends, and the port is freed.
        for (int i = 0; i < receivers.size(); i++) {
            receivers.get(i).stopThread();
        }
        closeServerSocket();
    }

    private void closeServerSocket() {
        try {
            mSvrSock.close();
        } catch (final IOException e) {
            LOGGER.warn("Error closing server socket", e);
        }
    }

}
