/*
 * Parameters of an image, filled by EvlImageManager.RequestImage when an image is returned.
 */
package com.belnozo.iptech.evl.image;

/**
 * Metadata of an image requested from the image manager.
 */
public class EvlImageMetadata
{
}
