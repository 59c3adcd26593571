package com.dravadex.terminal.ui;

import com.dravadex.terminal.qingzhou.QingzhouConnector;

/**
 * Runs connectAndSave(...) with the captured arguments.
 */
public final class ConnectRunnable implements Runnable {
    /**
     * All arguments are captured as final at construction, so the connection uses the values as
     * they were when this runnable was built, not later edits in the fragment.
     */
    public final QingzhouSettingsFragment fragment;
    public final String ip;
    public final QingzhouConnector connector;
    public final String password;
    public final long timeoutMillis;
    public final boolean useTls;
    public final String username;
    public final String token;
    public final int port;
    public final String serverName;

    public ConnectRunnable(QingzhouSettingsFragment fragment, String ip,
                    QingzhouConnector connector, String password, long timeoutMillis,
                    boolean useTls, String username, String token, int port, String serverName) {
        this.fragment = fragment;
        this.ip = ip;
        this.connector = connector;
        this.password = password;
        this.timeoutMillis = timeoutMillis;
        this.useTls = useTls;
        this.username = username;
        this.token = token;
        this.port = port;
        this.serverName = serverName;
    }

    @Override public final void run() { QingzhouSettingsFragment.connectAndSave(fragment, ip, connector, password, timeoutMillis, useTls, username, token, port, serverName); }
}
