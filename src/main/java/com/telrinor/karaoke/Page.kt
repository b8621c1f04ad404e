package com.telrinor.karaoke

/** 应用的页面。 */
enum class Page { HOME, WORKS, PROFILE, DETAIL, STUDIO, EDITOR, FREE_LIBRARY, COMMUNITY }
