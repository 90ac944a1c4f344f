// Stand-in for the Cosmic platform's IAppCache: an application-wide key/value cache.
package kd.bos.entity.cache;

public interface IAppCache {
}
