/*
 * Lists four social networks as plain constants with no data attached.
 */
package az.mvsofts.besttube.enums;

public enum SocialNetworks {
    FACEBOOK, GOOGLE_PLUS, INSTAGRAM, TWITTER
}
