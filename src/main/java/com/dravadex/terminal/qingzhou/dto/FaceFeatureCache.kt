package com.dravadex.terminal.qingzhou.dto

/**
 * 人脸特征缓存本地对象。
 *
 * 用于本地缓存人员人脸特征数据。
 * 注意：faceFeatureByte 为本地缓存字节数组，
 * 定义为独立可变属性，不参与 equals/hashCode 比较。
 *
 * @property id 缓存ID
 * @property userId 关联人员用户ID
 * @property userFaceImg 人脸照片路径/URL
 * @property faceFeature 人脸特征数据
 * @property collisionNum 碰撞数
 * @property ver 特征版本号
 * @property faceToken 人脸令牌
 * @property imgMd5 人脸图片MD5校验值
 */
data class FaceFeatureCache(
    val id: Long = 0,
    val userId: Long = 0,
    val userFaceImg: String? = null,
    val faceFeature: String? = null,
    val collisionNum: Int = 0,
    val ver: String? = null,
    val faceToken: String? = null,
    val imgMd5: String? = null
) {
    // 本地缓存字段：人脸特征字节数组。
    // 此字段定义为可变属性且不参与主构造函数，默认值为 null。
    var faceFeatureByte: ByteArray? = null
}
