/*
 * Stand-in for the Vungle ad SDK's advertisement model (an ad network, not rebuilt here): the
 * ad unit that an AdPlayer plays.
 */
package com.vungle.warren.model;

public class Advertisement {
}
