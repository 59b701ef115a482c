package com.clarify.cbo;

/**
 * Stand-in for the CRM commit outcome passed to CBOCallback.onEndCommit.
 */
public final class TransactionStatus {

    public static final TransactionStatus SUCCESS = new TransactionStatus();

    public static final TransactionStatus FAILURE = new TransactionStatus();

    private TransactionStatus() {
    }
}
