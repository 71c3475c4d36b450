/*
 * Stand-in for the Xiaomi Mimo ad SDK: the ad formats. See README.md.
 */
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_STANDARD_NEWSFEED
}
