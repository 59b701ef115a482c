package com.clarify.cbo;

/**
 * Stand-in for the CRM commit outcome passed to CBOCallback.onEndCommit.
 */
public final class TransactionStatus {

    public static final TransactionStatus SUCCESS = new TransactionStatus("SUCCESS");

    public static final TransactionStatus FAILURE = new TransactionStatus("FAILURE");

    private final String name;

    private TransactionStatus(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
