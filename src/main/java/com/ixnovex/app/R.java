package com.ixnovex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050006;
        public static int widget_bg = 0x7f050014;
        public static int widget_event_bg = 0x7f050015;
        public static int widget_item_bg = 0x7f050016;
        public static int widget_preview = 0x7f050017;
        public static int widget_preview_calendar = 0x7f050018;
        public static int widget_preview_todo = 0x7f050019;
    }

    public static final class id {
        private id() {}
        public static int widget_empty = 0x7f060058;
        public static int widget_line1 = 0x7f060059;
        public static int widget_line2 = 0x7f06005a;
        public static int widget_line3 = 0x7f06005b;
        public static int widget_line4 = 0x7f06005c;
        public static int widget_line5 = 0x7f06005d;
        public static int widget_root = 0x7f06005e;
        public static int widget_subtitle = 0x7f06005f;
        public static int widget_title = 0x7f060060;
    }

    public static final class layout {
        private layout() {}
        public static int widget_calendar = 0x7f080009;
        public static int widget_calendar_preview = 0x7f08000a;
        public static int widget_loading = 0x7f08000b;
        public static int widget_todo = 0x7f08000c;
        public static int widget_todo_preview = 0x7f08000d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int widget_calendar_desc = 0x7f0a0057;
        public static int widget_calendar_label = 0x7f0a0058;
        public static int widget_loading = 0x7f0a0059;
        public static int widget_todo_desc = 0x7f0a005a;
        public static int widget_todo_label = 0x7f0a005b;
    }

    public static final class style {
        private style() {}
        public static int Theme_IxnoVex = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int calendar_widget_info = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        public static int todo_widget_info = 0x7f0d0002;
    }
}
