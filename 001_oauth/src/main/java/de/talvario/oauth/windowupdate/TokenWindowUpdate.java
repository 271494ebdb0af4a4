/*
 * Keeps one lazily created instance. Its daemon timer, started by the first getInstance call,
 * drains tokenList every windowSeconds and posts the drained records to the token server's window
 * path as one JSON array. Producers add to tokenList at any time. submit copies and clears the
 * list under the list's own lock, so a record added during a post lands in the next batch.
 */
package de.talvario.oauth.windowupdate;

import de.talvario.oauth.interceptor.Constants;
import de.talvario.oauth.interceptor.TokenHelper;
import de.talvario.oauth.model.TokenCheckEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects token checks and posts them to the token server in one batch every window.
 */
public class TokenWindowUpdate {

    private static final Logger LOG = LoggerFactory.getLogger(TokenWindowUpdate.class);

    private static TokenWindowUpdate instance;

    public final List<TokenCheckEntity> tokenList = Collections.synchronizedList(new ArrayList<TokenCheckEntity>());

    /** The first call starts the timer of the window update */
    public static synchronized TokenWindowUpdate getInstance() {
        if (instance == null) {
            instance = new TokenWindowUpdate();
            // The setting is read once at creation, so changing it later does not change the
            // period. For example, 1 second gives 1000 ms for both the first delay and the period.
            long window = Constants.get_windowSeconds() * 1000;
            // A daemon thread, so a pending window does not keep the JVM alive.
            new Timer("token-window-update", true).schedule(new TimerTask() {
                @Override
                public void run() {
                    instance.submit();
                }
            }, window, window);
        }
        return instance;
    }

    private void submit() {
        List<TokenCheckEntity> batch;
        // Copy and clear form one step under the synchronized list's lock, so no record can slip
        // in between them and be lost.
        synchronized (tokenList) {
            batch = new ArrayList<TokenCheckEntity>(tokenList);
            tokenList.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        try {
            TokenHelper.post("window", batch, String.class);
            LOG.info("Window update sent {} token checks", batch.size());
        } catch (RuntimeException e) {
            // A failed post is only logged; that batch is already cleared and is not retried.
            LOG.error("Window update of {} token checks failed: {}", batch.size(), e.toString());
        }
    }
}
