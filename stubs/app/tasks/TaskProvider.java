// Stand-in for ML Kit's shaded field-descriptor property under the R8 name app.tasks.TaskProvider (not served): the twin of
// app.encoding.FieldTag for another shaded ML Kit family, holding the field tag it is built with.
package app.tasks;

public final class TaskProvider {
    public final int tag;

    public TaskProvider(int tag) {
        this.tag = tag;
    }
}
