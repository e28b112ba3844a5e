// Stand-in (stubs/): a plain stand-in of the NuVotifier class that TelroBex fires, not the real Votifier.
package com.vexsoftware.votifier.model;

/** One vote: the voting site, the voter's user name, their address and the time stamp. */
public class Vote {

    private final String serviceName;
    private final String username;
    private final String address;
    private final String timeStamp;

    public Vote(String serviceName, String username, String address, String timeStamp) {
        this.serviceName = serviceName;
        this.username = username;
        this.address = address;
        this.timeStamp = timeStamp;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUsername() {
        return username;
    }

    public String getAddress() {
        return address;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
