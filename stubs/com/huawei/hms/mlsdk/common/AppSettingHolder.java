// Stand-in for Huawei ML Kit's cache key of an app and a setting (served by no registry here).
package com.huawei.hms.mlsdk.common;

import java.util.Objects;

public class AppSettingHolder<T> {
    private final String key;
    private final T setting;

    private AppSettingHolder(String key, T setting) {
        this.key = key;
        this.setting = setting;
    }

    public static <T> AppSettingHolder<T> create(String key, T setting) {
        return new AppSettingHolder<>(key, setting);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppSettingHolder)) return false;
        AppSettingHolder<?> other = (AppSettingHolder<?>) o;
        return Objects.equals(key, other.key) && Objects.equals(setting, other.setting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, setting);
    }
}
