/*
 * Folds a value into a running hash: (1, 5) gives 36, with wrapping overflow.
 */
package com.evsaria.telsiz;

public abstract class HashHelper {
    public static int combineHash(int hash, int value){
        return 31 * hash + value;
    }
}
