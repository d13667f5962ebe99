// Stand-in for Iris's keys of the programs a pipeline holds; only the clouds program is used here.
package net.irisshaders.iris.pipeline.programs;

public enum ShaderKey {
    CLOUDS
}
