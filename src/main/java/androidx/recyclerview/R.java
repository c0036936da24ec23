package androidx.recyclerview;

@SuppressWarnings("all")
public final class R {

  private R() {}

  public static final class attr {
    private attr() {
    }

    public static final int fastScrollEnabled = 0x7f04020a;
    public static final int fastScrollHorizontalThumbDrawable = 0x7f04020b;
    public static final int fastScrollHorizontalTrackDrawable = 0x7f04020c;
    public static final int fastScrollVerticalThumbDrawable = 0x7f04020d;
    public static final int fastScrollVerticalTrackDrawable = 0x7f04020e;
    public static final int layoutManager = 0x7f0402c4;
    public static final int reverseLayout = 0x7f040406;
    public static final int spanCount = 0x7f04044c;
    public static final int stackFromEnd = 0x7f040457;
    public static final int recyclerViewStyle = 0x7f040400;
  }

  public static final class styleable {
    private styleable() {
    }

    public static final int[] RecyclerView = {
      android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 
      0x7f04020a, 0x7f04020b, 0x7f04020c, 0x7f04020d, 0x7f04020e, 
      0x7f0402c4, 0x7f040406, 0x7f04044c, 0x7f040457
    };

    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
  }

  public static final class dimen {
    private dimen() {
    }

    public static final int fastscroll_default_thickness = 0x7f0700a3;
    public static final int fastscroll_margin = 0x7f0700a4;
    public static final int fastscroll_minimum_range = 0x7f0700a5;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700af;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700b0;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700b1;
  }

  public static final class id {
    private id() {
    }

    public static final int item_touch_helper_previous_elevation = 0x7f0a0166;
  }
}
