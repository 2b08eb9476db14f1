package core;

/**
 * One of the licence-key pieces; its caller throws the result away. It builds and decodes no key.
 */
public class AssetPreloader {

    public static void preload() {
    }
}
