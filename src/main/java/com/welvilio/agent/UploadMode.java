package com.welvilio.agent;

/**
 * =====================================================================<br>
 * 类 描 述：上传模式<br>
 * =====================================================================<br>
 */
public final class UploadMode {
    /** The exit upload: also the page in front and the open interaction. */
    public static final int TYPE_ONE = 1;
    /** The upload every report interval. */
    public static final int TYPE_TWO = 2;
    /** uploadAll: what is left. */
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
