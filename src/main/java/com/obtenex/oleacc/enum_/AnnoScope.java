/*
 * Two integer scope constants, 0 and 1, used as enum values.
 */
package com.obtenex.oleacc.enum_;

public interface AnnoScope {
    int ANNO_THIS = 0x0;
    int ANNO_CONTAINER = 0x1;
}
