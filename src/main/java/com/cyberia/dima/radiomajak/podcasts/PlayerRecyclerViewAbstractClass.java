/*
 * Empty common supertype that both Episode and Header extend.
 */
package com.cyberia.dima.radiomajak.podcasts;

class PlayerRecyclerViewAbstractClass {

    public PlayerRecyclerViewAbstractClass() {

    }

}
