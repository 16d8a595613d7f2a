package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {

      public static int cardBackgroundColor = 2130968656;
      public static int cardCornerRadius = 2130968657;
      public static int cardElevation = 2130968658;
      public static int cardMaxElevation = 2130968659;
      public static int cardPreventCornerOverlap = 2130968660;
      public static int cardUseCompatPadding = 2130968661;
      public static int cardViewStyle = 2130968662;
      public static int contentPadding = 2130968705;
      public static int contentPaddingBottom = 2130968706;
      public static int contentPaddingLeft = 2130968707;
      public static int contentPaddingRight = 2130968708;
      public static int contentPaddingTop = 2130968709;

    private attr() {}
    }

    public static final class color {

    public static int cardview_dark_background = 2131099696;
    public static int cardview_light_background = 2131099697;
    public static int cardview_shadow_end_color = 2131099698;
    public static int cardview_shadow_start_color = 2131099699;

    private color() {}
    }

    public static final class dimen {

      public static int cardview_compat_inset_shadow = 2131165267;
      public static int cardview_default_elevation = 2131165268;
      public static int cardview_default_radius = 2131165269;

    private dimen() {}
    }

    public static final class style {

      public static int Base_CardView = 2131755018;
      public static int CardView = 2131755177;
      public static int CardView_Dark = 2131755178;
      public static int CardView_Light = 2131755179;

      private style() {}
    }

    public static final class styleable {

      public static int CardView_android_minHeight = 1;
      public static int CardView_android_minWidth = 0;
      public static int CardView_cardBackgroundColor = 2;
      public static int CardView_cardCornerRadius = 3;
      public static int CardView_cardElevation = 4;
      public static int CardView_cardMaxElevation = 5;
      public static int CardView_cardPreventCornerOverlap = 6;
      public static int CardView_cardUseCompatPadding = 7;
      public static int CardView_contentPadding = 8;
      public static int CardView_contentPaddingBottom = 9;
      public static int CardView_contentPaddingLeft = 10;
      public static int CardView_contentPaddingRight = 11;
      public static int CardView_contentPaddingTop = 12;
      public static int[] CardView = {16843071, 16843072, 2130968656, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709};

    private styleable() {}
    }
}
