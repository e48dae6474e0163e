/*
 * Tracks the state of an AS/400 connection: a connected flag, a count of attempts and a bounded
 * history of status codes. addStatus(Exception) translates a caught exception into a status code
 * and passes it to addStatus(ConnectionStatusEnum). That method reaches the list through
 * getStatus, which creates the list on first use, so codes can be added before any list has been
 * set. getLastStatus reports the newest code.
 */
package com.velmemex.mule.as400.internal.config;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ExtendedIllegalStateException;
import com.velmemex.mule.as400.api.enums.ConnectionStatusEnum;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

/*
* Contains list current values for the AS400 connection.
* */

public class ConnectStatus {
    /**
     * Cap on the history. Reaching it discards every earlier entry rather than only the oldest
     * one.
     */
    public static final int MAX_COUNT = 50;
    private boolean isConnected = false;
    /**
     * Changes only through incrementAttemps and setAttemps; nothing here resets it automatically.
     */
    private int attemps = 0;
    private List<ConnectionStatusEnum> status;

    public void incrementAttemps(){
        attemps++;
    }

    public void addStatus(ConnectionStatusEnum s){
        // Start a fresh list once MAX_COUNT entries have been collected
        if (this.getStatus().size() < MAX_COUNT) {
            this.getStatus().add(s);
        } else {
            // The 51st status therefore leaves a list of one element. A caller holding the old
            // list keeps it unchanged, because a new list replaces it instead of the old one being
            // cleared.
            setStatus(new ArrayList<>());
            this.getStatus().add(s);
        }
    }

    /**
     * The checks are independent ifs, so an exception matching several types would add several
     * codes. Unmatched exceptions add nothing, and so does an AS400SecurityException whose return
     * code is neither of the two handled cases.
     */
    public void addStatus(Exception e){
        if(e instanceof AS400SecurityException){
            int code = ((AS400SecurityException) e).getReturnCode();
            switch (code){
                case AS400SecurityException.USERID_DISABLE: // The user profile HHHHHHHHHH is disabled.
                    this.addStatus(ConnectionStatusEnum.USERID_DISABLE);
                    break;
                case AS400SecurityException.USERID_UNKNOWN: // The user profile HHHHHHHHHHis not known to authentication domain.
                    this.addStatus(ConnectionStatusEnum.USERID_UNKNOWN);
                    break;
            }
        }

        if (e instanceof ExtendedIllegalStateException){
            this.addStatus(ConnectionStatusEnum.PROPERTY_NOT_SET);
        }

        if (e instanceof ConnectException){
            this.addStatus(ConnectionStatusEnum.BAD_CONNECTION);
        }

        if (e instanceof NullPointerException){
            this.addStatus(ConnectionStatusEnum.PROPERTY_IS_NULL);
        }
    }

    /**
     * Reads the field directly instead of calling getStatus, so it returns null without creating a
     * list when nothing has been recorded.
     */
    public ConnectionStatusEnum getLastStatus(){
        if (status != null && !status.isEmpty()){
            return status.get(status.size() - 1);
        } else {
            return null;
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public int getAttemps() {
        return attemps;
    }

    public void setAttemps(int attemps) {
        this.attemps = attemps;
    }

    public List<ConnectionStatusEnum> getStatus() {
        // Lazy creation means the list is never null here, even after setStatus(null).
        if (this.status == null) {
            this.status = new ArrayList<>();
        }
        return status;
    }

    public void setStatus(List<ConnectionStatusEnum> status) {
        this.status = status;
    }
}
