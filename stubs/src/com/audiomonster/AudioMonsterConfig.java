// Stand-in for the AudioMonster SDK's configuration (com.audiomonster.AudioMonsterConfig).
package com.audiomonster;

public class AudioMonsterConfig {
    public final String sdkKey;
    public final String clientId;
    public final String applicationId;
    public final String packageName;
    public final String applicationVersion;

    private AudioMonsterConfig(Builder b) {
        sdkKey = b.sdkKey;
        clientId = b.clientId;
        applicationId = b.applicationId;
        packageName = b.packageName;
        applicationVersion = b.applicationVersion;
    }

    public static class Builder {
        private final String sdkKey;
        private String clientId;
        private String applicationId;
        private String packageName;
        private String applicationVersion;

        public Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setApplicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
            return this;
        }

        public AudioMonsterConfig build() {
            return new AudioMonsterConfig(this);
        }
    }
}
