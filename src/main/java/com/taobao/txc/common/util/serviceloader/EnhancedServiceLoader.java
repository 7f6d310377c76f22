package com.taobao.txc.common.util.serviceloader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Loads the providers of a service from META-INF/services, sorted by their @LoadLevel order
 * (lowest first; a provider without the annotation comes last).
 */
public class EnhancedServiceLoader {

    /**
     * Every call creates new provider instances through the thread context class loader.
     */
    public static <S> List<S> loadAll(Class<S> service) {
        List<S> list = new ArrayList<S>();
        for (S s : ServiceLoader.load(service)) {
            list.add(s);
        }
        // List.sort is stable, so providers with equal order keep their META-INF/services order.
        list.sort(Comparator.comparingInt(EnhancedServiceLoader::order));
        return list;
    }

    private static int order(Object o) {
        LoadLevel level = o.getClass().getAnnotation(LoadLevel.class);
        // Integer.MAX_VALUE puts providers without @LoadLevel after all annotated ones.
        return level == null ? Integer.MAX_VALUE : level.order();
    }
}
