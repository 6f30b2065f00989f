/**
 * Stand-in for the module com.e1c.annotations: the nullness annotations the cache module uses.
 */
module com.e1c.annotations {
    exports com.e1c.annotations;
}
