package com.hj720.helper.common;

public class GlobalCon {

    /**
     * Generation codes that MainActivity stores as bindType; unbinding stores TYPE_GEN_DEF.
     */
    public static final int TYPE_GEN_DEF = 0;
    public static final int TYPE_GEN_ONE = 1;
    public static final int TYPE_GEN_TWO = 2;

    public static int CAR_TAPE_DEF;
    public static int CAR_TAPE_ONE;
    public static int CAR_TAPE_TWO;

}
