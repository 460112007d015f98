// Stand-in for DataFixerUpper's DSL (only the type reference naming a data type).
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
