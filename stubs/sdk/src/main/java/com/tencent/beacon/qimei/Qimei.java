// Stand-in for the Beacon SDK's device id (QIMEI) holder.
package com.tencent.beacon.qimei;

public class Qimei {
    private final String qimeiOld;

    public Qimei(String qimeiOld) {
        this.qimeiOld = qimeiOld;
    }

    public String getQimeiOld() {
        return qimeiOld;
    }
}
