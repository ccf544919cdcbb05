/*
 * Fixed integer identifiers in two nested groups, each assigned once in a static initializer when
 * its group class loads; because none is initialized at its declaration, none is a compile-time
 * constant.
 */
package com.pelretia;

public final class ResourceIds {
    public static final class ViewIds {
        public static final int captchaImage;

        static {
            captchaImage = 2131427922;
        }

        public static final int captchaInput;

        static {
            captchaInput = 2131427921;
        }

        public static final int dialogRoot;

        static {
            dialogRoot = 2131427748;
        }

    }

    public static final class LayoutIds {
        public static final int layout;

        static {
            layout = 2130903110;
        }

    }

}
