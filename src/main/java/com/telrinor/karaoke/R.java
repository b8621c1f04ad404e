package com.telrinor.karaoke;

/**
 * 资源 id 常量表。
 */
public final class R {
    private R() {}

    /** drawable 资源 id。 */
    public static final class drawable {
        /** 对应 {@code @drawable/ic_launcher} 的 id。 */
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    /** style 资源 id。 */
    public static final class style {
        /** 对应 {@code Theme.Telrinor} 的 id。 */
        public static int Theme_Telrinor = 0x7f09000a;

        private style() {}
    }

    /** xml 资源 id。 */
    public static final class xml {
        /** 对应 {@code @xml/network_security_config} 的 id。 */
        public static int network_security_config = 0x7f0b0002;

        /** 对应 {@code @xml/data_extraction_rules} 的 id。 */
        public static int data_extraction_rules = 0x7f0b0000;

        /** 对应 {@code @xml/file_paths} 的 id。 */
        public static int file_paths = 0x7f0b0001;

        private xml() {}
    }
}
