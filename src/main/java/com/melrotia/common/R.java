package com.melrotia.common;

public final class R {
    public static final class attr {
        public static final int allowSingleTap=0x7f010025;
        public static final int animateOnClick=0x7f010026;
        /** Offset of the slided drawer in pixels for bottom aligned drawers
         */
        public static final int bottomOffset=0x7f010023;
        /** The id of the child that will be used as the content of the SlidingDrawer
         */
        public static final int content=0x7f010021;
        /** The id of the child to use as the handle
         */
        public static final int handle=0x7f010020;
        /** Orientation of the SlidingDrawer
         */
        public static final int orientation=0x7f010022;
        /** Offset of the slided drawer in pixels for top aligned drawers
         */
        public static final int topOffset=0x7f010024;
    }
    public static final class dimen {
        public static final int progress_dialog_padding_left_right=0x7f0b0001;
        public static final int progress_dialog_padding_top=0x7f0b0000;
        public static final int progress_dialog_textsize=0x7f0b0002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02009a;
    }
    public static final class id {
        public static final int progress_text=0x7f090141;
    }
    public static final class layout {
        public static final int progress_dialog=0x7f030031;
    }
    public static final class string {
        public static final int app_name=0x7f070023;
        public static final int network_error=0x7f070025;
        public static final int please_wait=0x7f070024;
    }
    public static final class style {
        public static final int ProgressDialog_InnerLayout=0x7f060006;
        public static final int ProgressDialog_ProgressBar=0x7f060007;
        public static final int ProgressDialog_TextView=0x7f060008;
        public static final int ProgressDialog_WrapperLayout=0x7f060005;
    }
    public static final class styleable {
        /** Attributes that can be used with a MySlidingDrawer.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #MySlidingDrawer_allowSingleTap com.melrotia.common:allowSingleTap}</code></td><td></td></tr>
           <tr><td><code>{@link #MySlidingDrawer_animateOnClick com.melrotia.common:animateOnClick}</code></td><td></td></tr>
           <tr><td><code>{@link #MySlidingDrawer_bottomOffset com.melrotia.common:bottomOffset}</code></td><td> Offset of the slided drawer in pixels for bottom aligned drawers</td></tr>
           <tr><td><code>{@link #MySlidingDrawer_content com.melrotia.common:content}</code></td><td> The id of the child that will be used as the content of the SlidingDrawer</td></tr>
           <tr><td><code>{@link #MySlidingDrawer_handle com.melrotia.common:handle}</code></td><td> The id of the child to use as the handle</td></tr>
           <tr><td><code>{@link #MySlidingDrawer_orientation com.melrotia.common:orientation}</code></td><td> Orientation of the SlidingDrawer</td></tr>
           <tr><td><code>{@link #MySlidingDrawer_topOffset com.melrotia.common:topOffset}</code></td><td> Offset of the slided drawer in pixels for top aligned drawers</td></tr>
           </table>
           @see #MySlidingDrawer_allowSingleTap
           @see #MySlidingDrawer_animateOnClick
           @see #MySlidingDrawer_bottomOffset
           @see #MySlidingDrawer_content
           @see #MySlidingDrawer_handle
           @see #MySlidingDrawer_orientation
           @see #MySlidingDrawer_topOffset
         */
        public static final int[] MySlidingDrawer = {
            0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
            0x7f010024, 0x7f010025, 0x7f010026
        };
        /**
          <p>This symbol is the offset where the {@link com.melrotia.common.R.attr#allowSingleTap}
          attribute's value can be found in the {@link #MySlidingDrawer} array.
          @attr name com.melrotia.common:allowSingleTap
        */
        public static final int MySlidingDrawer_allowSingleTap = 5;
        /**
          <p>This symbol is the offset where the {@link com.melrotia.common.R.attr#animateOnClick}
          attribute's value can be found in the {@link #MySlidingDrawer} array.
          @attr name com.melrotia.common:animateOnClick
        */
        public static final int MySlidingDrawer_animateOnClick = 6;
        /**
          <p>This symbol is the offset where the {@link com.melrotia.common.R.attr#bottomOffset}
          attribute's value can be found in the {@link #MySlidingDrawer} array.
          @attr name com.melrotia.common:bottomOffset
        */
        public static final int MySlidingDrawer_bottomOffset = 3;
        /**
          <p>This symbol is the offset where the {@link com.melrotia.common.R.attr#content}
          attribute's value can be found in the {@link #MySlidingDrawer} array.
          @attr name com.melrotia.common:content
        */
        public static final int MySlidingDrawer_content = 1;
        /**
          <p>This symbol is the offset where the {@link com.melrotia.common.R.attr#handle}
          attribute's value can be found in the {@link #MySlidingDrawer} array.
          @attr name com.melrotia.common:handle
        */
        public static final int MySlidingDrawer_handle = 0;
        /**
          <p>This symbol is the offset where the {@link com.melrotia.common.R.attr#orientation}
          attribute's value can be found in the {@link #MySlidingDrawer} array.
          @attr name com.melrotia.common:orientation
        */
        public static final int MySlidingDrawer_orientation = 2;
        /**
          <p>This symbol is the offset where the {@link com.melrotia.common.R.attr#topOffset}
          attribute's value can be found in the {@link #MySlidingDrawer} array.
          @attr name com.melrotia.common:topOffset
        */
        public static final int MySlidingDrawer_topOffset = 4;
    }
}
