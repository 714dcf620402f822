/*
 * Read-only indexed source of items: size() entries fetched by position.
 */
package com.chinaums.mposplugin;

public interface ListSource<T> {

	T get(int position);

	int size();
}
