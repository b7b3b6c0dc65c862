/*
 * Holds the two custom permission name strings as constants, grouped under the nested permission
 * class.
 */
package com.braneria.staffmaster;

public final class Manifest {

    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.braneria.staffmaster.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.braneria.staffmaster.permission.PROCESS_PUSH_MSG";
    }
}
