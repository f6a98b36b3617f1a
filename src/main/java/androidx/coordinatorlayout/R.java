package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle;
        public static int keylines;
        public static int layout_anchor;
        public static int layout_anchorGravity;
        public static int layout_behavior;
        public static int layout_dodgeInsetEdges;
        public static int layout_insetEdge;
        public static int layout_keyline;
        public static int statusBarBackground;

        private attr() {}

        static {
            coordinatorLayoutStyle=2130903345;
            keylines=2130903618;
            layout_anchor=2130903630;
            layout_anchorGravity=2130903631;
            layout_behavior=2130903632;
            layout_dodgeInsetEdges=2130903677;
            layout_insetEdge=2130903686;
            layout_keyline=2130903687;
            statusBarBackground=2130903986;
        }
    }

    public static final class id {
        public static int bottom;
        public static int end;
        public static int left;
        public static int none;
        public static int right;
        public static int start;
        public static int top;

        private id() {}

        static {
            bottom=2131230806;
            end=2131230872;
            left=2131230925;
            none=2131231001;
            right=2131231046;
            start=2131231097;
            top=2131231143;
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout=2131690598;

        private style() {}
    }

    public static final class styleable {
        public static int[] CoordinatorLayout;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 0;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 0;
        public static int CoordinatorLayout_Layout_layout_behavior = 0;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 0;
        public static int CoordinatorLayout_Layout_layout_keyline = 0;
        public static int[] CoordinatorLayout_Layout;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground;

        private styleable() {}

        static {
            CoordinatorLayout_keylines=0;
            CoordinatorLayout_statusBarBackground=1;
            CoordinatorLayout_Layout_android_layout_gravity=0;
            CoordinatorLayout_Layout_layout_anchor=1;
            CoordinatorLayout_Layout_layout_anchorGravity=2;
            CoordinatorLayout_Layout_layout_behavior=3;
            CoordinatorLayout_Layout_layout_dodgeInsetEdges=4;
            CoordinatorLayout_Layout_layout_insetEdge=5;
            CoordinatorLayout_Layout_layout_keyline=6;
            CoordinatorLayout=new int[]{2130903618, 2130903986};
            CoordinatorLayout_Layout=new int[]{16842931, 2130903630, 2130903631, 2130903632, 2130903677, 2130903686, 2130903687};
        }
    }
}
