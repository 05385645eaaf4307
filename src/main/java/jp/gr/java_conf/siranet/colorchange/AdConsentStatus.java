/*
 * Result of a consent check; BaseActivity.showAdStatus reacts only to NOT_ALLOWED.
 */
package jp.gr.java_conf.siranet.colorchange;

// IABTCF の値から見た広告表示の可否
public enum AdConsentStatus {
    UNKNOWN,
    ALLOWED,
    NOT_ALLOWED
}
