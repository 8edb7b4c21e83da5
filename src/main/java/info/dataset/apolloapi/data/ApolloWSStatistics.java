/*
 * Plain holder that ApolloWS fills in as it runs a request; the tests read the status and
 * RequestAttempts from it after each call.
 */
package info.dataset.apolloapi.data;

/**
 * What ApolloWS records of its last call: outcome, attempts, response size and times (ms).
 */
public class ApolloWSStatistics {

    public int RequestAttempts = 0;
    public long ResponseSize = 0;
    public long RequestTime = 0;
    public long ResponseTime = 0;
    public long ParseTime = 0;

    private ApolloWS.ServiceStatus mStatus = ApolloWS.ServiceStatus.Unknown;
    private String mStatusText = "";

    /**
     * Clears only the three timings; attempts, response size and status are kept.
     */
    public void resetTime() {
        RequestTime = 0;
        ResponseTime = 0;
        ParseTime = 0;
    }

    public ApolloWS.ServiceStatus getStatus() { return mStatus; }
    public void setStatus(ApolloWS.ServiceStatus status) { mStatus = status; }

    public String getStatusText() { return mStatusText; }
    public void setStatusText(String statusText) { mStatusText = statusText; }
}
