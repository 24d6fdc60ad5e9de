// Stand-in for the platform's election factory: one elector per election name.
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElectFactory {

    private static final Map<String, Elector> electors = new ConcurrentHashMap<>();

    public static Elector getElector(String name) {
        return electors.computeIfAbsent(name, k -> new Elector());
    }
}
