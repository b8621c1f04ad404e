/*
 * Wraps the buttons on a work card as small callable classes, each holding the work and a callback
 * and making one call when invoked. Play and the play label read StudioModel, while attribution,
 * export and the three manage actions pass the work to callbacks supplied by the works page. The
 * manage actions add the key rename, share or delete.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Recording

/** 显示作品的署名声明。 */
internal class AttributionAction(private val attribution: (String) -> Unit, private val work: Recording) : () -> Unit {
    override fun invoke() { attribution(work.attribution) }
}

/** 播放或停止作品。 */
internal class PlayAction(private val model: StudioModel, private val work: Recording) : () -> Unit {
    override fun invoke() { model.playWork(work) }
}

/** 播放按钮的文字随播放状态切换。 */
@Composable
internal fun PlayButtonContent(model: StudioModel, work: Recording) {
    // The label shows 停止 only while model.playing equals this work's id, and 播放 otherwise.
    Text(if (model.playing == work.id) "停止" else "播放")
}

/** 导出作品为 WAV。 */
internal class ExportAction(private val export: (Recording) -> Unit, private val work: Recording) : () -> Unit {
    override fun invoke() { export(work) }
}

/** 作品卡片上的第一个管理按钮：重命名。 */
internal class ManageRenameAction(private val manage: (Recording, String) -> Unit, private val work: Recording) : () -> Unit {
    override fun invoke() { manage(work, "rename") }
}

/** 作品卡片上的第二个管理按钮：分享。 */
internal class ManageShareAction(private val manage: (Recording, String) -> Unit, private val work: Recording) : () -> Unit {
    override fun invoke() { manage(work, "share") }
}

/** 作品卡片上的第三个管理按钮：删除。 */
internal class ManageDeleteAction(private val manage: (Recording, String) -> Unit, private val work: Recording) : () -> Unit {
    override fun invoke() { manage(work, "delete") }
}
