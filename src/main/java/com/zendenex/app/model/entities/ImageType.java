package com.zendenex.app.model.entities;

/**
 * toString is the constant's name, which the image URLs and local image file names use.
 */
public enum ImageType {
    Primary, Art, Backdrop, Banner, Logo, Thumb, Chapter
}
