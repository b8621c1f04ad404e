package com.telrinor.karaoke

import java.io.File

/** 删掉临时文件。直接跑在调用方的协程上。 */
internal suspend fun deleteTemporary(temporary: File) = temporary.delete()
