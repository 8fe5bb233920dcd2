#!/usr/bin/env python3
"""Fits Android libraries (AARs) into the plain Maven build.

Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has copied every AAR to
target/aars/<scope>/. For each AAR it unpacks classes.jar and libs/*.jar into target/classes (test scope:
target/test-classes) and its res/ (edited for Debian's aapt 1). aapt then builds the resource APK and the
libraries' R classes, which javac compiles beside the committed R.java and BuildConfig.java. Last, it writes
the manifest that aapt and Robolectric read (the app's, plus the components that the AARs declare, as
the manifest merger would) and test_config.properties.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, target = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
app = os.path.join(base, "src/main/java/com/dorleto/app")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
res_root, r_dir = os.path.join(target, "aar-res"), os.path.join(target, "r")
for d in (res_root, r_dir):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(r_dir)
os.makedirs(test_classes, exist_ok=True)


def fix_xml(text):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return re.sub(r'\s*android:lStar="[^"]*"', "", text)


ANDROID = "{http://schemas.android.com/apk/res/android}"
res_dirs, packages, components = [], [], []
for scope_dir in sorted(glob.glob(os.path.join(target, "aars", "*"))):
    test = os.path.basename(scope_dir) == "test"
    for aar in sorted(glob.glob(os.path.join(scope_dir, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        jar.extractall(test_classes if test else classes)
            text = z.read("AndroidManifest.xml").decode()
            app_part = ET.fromstring(text.replace("${applicationId}", "com.dorleto.app")).find("application")
            components += list(app_part) if app_part is not None else []
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if res:
                out = os.path.join(res_root, name)
                for entry in res:
                    path = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(entry)
                    if entry.endswith(".xml"):
                        data = fix_xml(data.decode()).encode()
                    with open(path, "wb") as f:
                        f.write(data)
                res_dirs.append(os.path.join(out, "res"))
            if "R.txt" in z.namelist() and z.read("R.txt").strip():
                packages.append(re.search(r'package="([^"]+)"', text).group(1))
ET.register_namespace("android", ANDROID[1:-1])
merged = ET.parse(manifest)
application, seen = merged.getroot().find("application"), {}
for element in components:  # an element named twice gets the children of both, as the merger does
    key = (element.tag, element.get(ANDROID + "name"))
    if key in seen:
        seen[key].extend(element)
    else:
        seen[key] = element
        application.append(element)
os.makedirs(os.path.join(target, "manifest"), exist_ok=True)
merged_path = os.path.join(target, "manifest", "AndroidManifest.xml")
merged.write(merged_path)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged_path, "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-I",
        "/usr/share/android-framework-res/framework-res.apk", "-F", apk, "-J", r_dir]
subprocess.run(cmd, check=True)
os.remove(os.path.join(r_dir, "com/dorleto/app/R.java"))
sources = glob.glob(os.path.join(r_dir, "**/*.java"), recursive=True)
sources += [os.path.join(app, "R.java"), os.path.join(app, "BuildConfig.java")]
subprocess.run(["javac", "-nowarn", "--release", "17", "-d", classes] + sources, check=True)
config = os.path.join(test_classes, "com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={merged_path}\nandroid_resource_apk={apk}\n"
            "android_custom_package=com.dorleto.app\n")
shutil.rmtree(os.path.join(target, "aars"))
