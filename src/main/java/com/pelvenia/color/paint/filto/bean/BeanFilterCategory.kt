/*
 * Room entity storing one filter category row, keyed by id, with language, name, group name and
 * sort sequence.
 */
package com.pelvenia.color.paint.filto.bean

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Column defaults apply only to SQL inserts that omit a column; the Kotlin constructor still
 * requires every value.
 */
@Entity
data class BeanFilterCategory(
    @PrimaryKey
    val id: Long,
    @ColumnInfo(defaultValue = "")
    val language: String,
    @ColumnInfo(defaultValue = "")
    val name: String,
    @ColumnInfo(defaultValue = "")
    val groupName: String,
    @ColumnInfo(defaultValue = "0")
    val sequence: Int,
)
