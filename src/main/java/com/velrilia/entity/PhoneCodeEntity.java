/*
 * Holds the reply to a phone code request as a status string and a waitLeft string, both unparsed,
 * and toString prints both.
 */
package com.velrilia.entity;

public class PhoneCodeEntity {
    private String status;
    private String waitLeft;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWaitLeft() {
        return waitLeft;
    }

    public void setWaitLeft(String waitLeft) {
        this.waitLeft = waitLeft;
    }

    @Override
    public String toString() {
        return "PhoneCodeEntity [status=" + status + ", waitLeft=" + waitLeft + "]";
    }

}
