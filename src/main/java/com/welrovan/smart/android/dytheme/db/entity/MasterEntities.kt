package com.welrovan.smart.android.dytheme.db.entity

import com.welrovan.smart.android.dytheme.db.TagType

// Master rows; the ids are the server's, times are ms, count -1 marks an inactive entry.

data class DyCategoryEntity(
    val categoryId: Int,
    val name: String,
    val imagePath: String,
    val updatedAt: Long,
    val createdAt: Long,
    val count: Int,
    val tagType: TagType,
)

/**
 * Tags have no field of their own for the extra column, so they are stored with an empty extra.
 */
data class DyTagsEntity(
    val tagId: Int,
    val name: String,
    val updatedAt: Long,
    val createdAt: Long,
    val count: Int,
    val tagType: TagType,
)

/**
 * hexCode is kept in the extra column of the masters table, where categories keep imagePath.
 */
data class DyColorsEntity(
    val colorId: Int,
    val name: String,
    val hexCode: String,
    val updatedAt: Long,
    val createdAt: Long,
    val count: Int,
    val tagType: TagType,
)

/** A category as listed by the categories call of one content type. */
data class DyCategoriesEntity(
    val catId: Int,
    val name: String,
    val imagePath: String,
    val count: Int,
    val tagType: TagType,
)
