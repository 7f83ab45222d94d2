/*
 * Loads the branded logo and banner images once, at class initialization, and hands out the same
 * shared instances.
 */
package com.dorrolia.df.cybertriage;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

import javax.annotation.concurrent.Immutable;

@Immutable
public class Branding {

    private static final Image LOGO_32 = getBrandedImage("frame32.gif");
    private static final Image LOGO_16 = getBrandedImage("frame.gif");
    private static final Image LOGO_48 = getBrandedImage("frame48.gif");
    private static final Image BANNER = getBrandedImage("splash.gif");
    
    /**
     * Must stay below the image fields: static initializers run in textual order, so if it came
     * earlier the getters would still return null.
     */
    private final static HashSet<Image> LOGOS = Sets.newHashSet(getLogo16(), getLogo32(), getLogo48());

    public static Image getLogo32() {
        return LOGO_32;
    }

    public static Image getLogo16() {
        return LOGO_16;
    }
    
    public static Image getLogo48() {
        return LOGO_48;
    }

    public static Image getBanner() {
        return BANNER;
    }
    
    public static Set<Image> getLogos() {
        return Collections.unmodifiableSet(LOGOS);
    }

    /**
     * Reads the image from the core startup resource path through an nbresloc: URL; on IOException
     * it logs at SEVERE and returns null, so any getter and the logo set may hold null.
     */
    private static Image getBrandedImage(String imageName) {
        try {
            return new Image(new URL("nbresloc:/org/netbeans/core/startup/" + imageName).openStream());
        } catch (IOException exception) {
            Logger.getLogger(Branding.class.getCanonicalName()).log(Level.SEVERE, "failed to load branded image" + imageName, exception);
        }
        return null;
    }
}
