package com.evrinor.videa.module.core.cms.models.contents;

/**
 * Exception to represent failed attempts to convert {@link com.evrinor.videa.module.core.cms.models.assets.CMSAsset CMS Content} into {@link com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo playable content}.
 */
public class NotPlayableException extends Exception {
}
