package com.ea.eadp.notifications.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ENS server, which can't be reached here: an HTTP server on 127.0.0.1, on a
 * port chosen at start, that records the body of each POST and answers the status it is set to
 * (200 unless set otherwise).
 */
public class EnsServerStandIn implements AutoCloseable
{
    private final HttpServer m_server;
    private final BlockingQueue<String> m_received = new LinkedBlockingQueue<>();
    private volatile int m_status = 200;

    public EnsServerStandIn() throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody())
            {
                if ("POST".equals(exchange.getRequestMethod()))
                {
                    m_received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            exchange.sendResponseHeaders(m_status, -1);
            exchange.close();
        });
        m_server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/events";
    }

    public void setStatus(int status)
    {
        m_status = status;
    }

    /** The next body received, waiting up to the given seconds; null when none came. */
    public String next(long seconds) throws InterruptedException
    {
        return m_received.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close()
    {
        m_server.stop(0);
    }
}
