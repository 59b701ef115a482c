package com.clarify.cbo;

/**
 * Stand-in for the CRM commit callback: told when a BoContext commit begins and ends.
 */
public interface CBOCallback {

    void onBeginCommit();

    void onEndCommit(TransactionStatus status);
}
