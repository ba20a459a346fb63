package com.ixvoria.utils;

/**
 * JSON view types. A more specific view (e.g. {@link Detail}) also includes
 * the properties of the views it extends (e.g. {@link List}).
 */
public class JsonViews {

    /**
     * Includes everything in Detail, FusionList and List.
     */
    public interface FusionDetail extends Detail, FusionList {
    }

    public interface FusionList extends List {
    }

    public interface Full extends List {
    }

    public interface Detail extends List {
    }

    /**
     * Base view that all other views include.
     */
    public interface List {
    }

}
