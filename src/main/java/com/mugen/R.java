package com.mugen;

public final class R {

    public final static class styleable {
        public static final int[] RecyclerView = new int[]{
                16842948, 16842993, R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd
        };

        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_layoutManager = 2;

        public static final int RecyclerView_stackFromEnd = 5;
    }


    public final static class id {
        public static final int item_touch_helper_previous_elevation = 0x7f0e0007;
    }


    public final static class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f080093;
    }

    public final static class attr {
        public static final int layoutManager = 2130772342;
        public static final int reverseLayout = 2130772344;
        public static final int spanCount = 2130772343;
        public static final int stackFromEnd = 2130772345;
    }
}
