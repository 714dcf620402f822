package com.welvilio.agent;

/**
 * =====================================================================<br>
 * 类 描 述：上传模式<br>
 * =====================================================================<br>
 */
public final class UploadMode {
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    /**
     * The three mode constants in declaration order; copyValues hands out a clone so callers
     * cannot alter this array.
     */
    private static final int[] typeValues = new int[]{TYPE_ONE, TYPE_TWO, TYPE_THREE};

    private UploadMode(String name, int ordinal) {
    }

    private static int[] copyValues() {
        return (int[])typeValues.clone();
    }
}
