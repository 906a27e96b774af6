package com.kd.ksr.caching;

/**
 * Base type of the static record caches (catalogs, datasets, pages).
 */
public abstract class Cache {
}
