/*
 * Rewrites each .class file under the folder given as the first argument so that every internal
 * name starting with a MAP prefix takes that entry's replacement instead. The file walk is
 * collected into a list and closed before any file is rewritten. Each file is then read by a
 * ClassReader and passed through a ClassRemapper, which sends each type name through the anonymous
 * Remapper. A ClassWriter receives the result, and its bytes overwrite the file.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Points the old support-library names in the class files under a folder at their AndroidX names
 * (SmartRefreshLayout's kernel on Maven Central was built against the support library).
 * usage: java -cp "asm jars" Jetify.java FOLDER
 */
public class Jetify {
    /**
     * Entries are tried in order and the first matching prefix wins, so the ViewPager entry must
     * stay above the broader v4/view/ prefix, which would otherwise turn it into
     * androidx/core/view/ViewPager.
     */
    private static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] m : MAP) {
                    if (name.startsWith(m[0])) {
                        // For example, android/support/v4/content/ContextCompat becomes
                        // androidx/core/content/ContextCompat; a second run changes nothing, since
                        // no replacement starts with any MAP prefix.
                        return m[1] + name.substring(m[0].length());
                    }
                }
                return name;
            }
        };
        List<Path> classes;
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            classes = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path p : classes) {
            ClassReader reader = new ClassReader(Files.readAllBytes(p));
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, remapper), 0);
            Files.write(p, writer.toByteArray());
        }
    }
}
