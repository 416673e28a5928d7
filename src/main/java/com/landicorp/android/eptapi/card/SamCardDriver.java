/*
 * Caches one SamCardDriver per slot number in a static map. Each one is a UserCardDriver named
 * "SAM" + slot + "CARD"; for example, slot 1 gives "SAM1CARD".
 */
package com.landicorp.android.eptapi.card;

import java.util.HashMap;

public class SamCardDriver extends UserCardDriver {
    private static HashMap<Integer, SamCardDriver> samInstances = new HashMap<>();
    private int slot = -1;

    private SamCardDriver(int slot) {
        super("SAM"+slot+"CARD");
        this.slot = slot;
    }
   /**
     * @param slot SAM卡卡槽编号
     * @return SAM卡卡操作驱动实例，卡操作通过该驱动实例执行
     */
    public static SamCardDriver getInstance(int slot) {
        // Lookup and insert share one lock on the map, so concurrent calls for the same slot get
        // the same instance. Any int is accepted as a slot.
        synchronized (samInstances) {
            SamCardDriver instance = samInstances.get(slot);
            if (instance != null) {
                return instance;
            } else {
                instance = new SamCardDriver(slot);
                samInstances.put(slot, instance);
                return instance;
            }
        }
    }

    public int getSlot(){
        return slot;
    }

}
