package android.support.transition;

public final class R
{
    public static final class id
    {
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230750;
        public static final int blocking = 2131230756;
        public static final int chronometer = 2131230766;
        public static final int forever = 2131230796;
        public static final int ghost_view = 2131230797;
        public static final int icon = 2131230800;
        public static final int icon_group = 2131230801;
        public static final int info = 2131230804;
        public static final int italic = 2131230805;
        public static final int line1 = 2131230809;
        public static final int line3 = 2131230810;
        public static final int normal = 2131230822;
        public static final int notification_background = 2131230823;
        public static final int notification_main_column = 2131230824;
        public static final int notification_main_column_container = 2131230825;
        public static final int parent_matrix = 2131230828;
        public static final int right_icon = 2131230834;
        public static final int right_side = 2131230835;
        public static final int save_image_matrix = 2131230837;
        public static final int save_non_transition_alpha = 2131230838;
        public static final int save_scale_type = 2131230839;
        public static final int tag_transition_group = 2131230875;
        public static final int text = 2131230876;
        public static final int text2 = 2131230877;
        public static final int time = 2131230884;
        public static final int title = 2131230885;
        public static final int transition_current_scene = 2131230891;
        public static final int transition_layout_save = 2131230892;
        public static final int transition_position = 2131230893;
        public static final int transition_scene_layoutid_cache = 2131230894;
        public static final int transition_transform = 2131230895;
    }
}
