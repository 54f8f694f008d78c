#!/usr/bin/env python3
"""Library classes and resources, aapt, R sources and Robolectric's config.

Called by tools/prepare.sh (see there). Steps, each skipped when its inputs are
unchanged since the last run:

1. libraries: every *.aar on the given class path is unpacked under
   target/aars/; their classes.jar and libs/*.jar are unpacked into
   target/classes (as an APK holds them: every later goal, compile, test or a
   start run, has them on its class path; the list is target/libs/aar-classes.lst)
   and also merged into target/libs/aar-classes.jar (kotlinc's main compile reads
   them from there: it does not resolve nested classes from its own output
   directory); their res
   are copied to target/aar-res/ and rewritten so that Debian's aapt (framework
   API 29) accepts them.
2. app: aapt packages src/main/AndroidManifest.xml, src/main/res,
   src/main/assets and the libraries' res into target/res/resources.ap_ and
   writes the R sources (package of the manifest plus every library package with
   resources) to target/generated-sources/r; android:lStar (API 31) is put back
   into R.styleable.ColorStateListItem; then
   target/generated-test-resources/robolectric/com/android/tools/test_config.properties
   points Robolectric at the resources apk.

Overrides for trying it elsewhere: APP_MANIFEST, APP_RES, APP_ASSETS (paths).
"""
import argparse
import hashlib
import os
import re
import shutil
import subprocess
import sys
import time
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
AARS = os.path.join(TARGET, 'aars')
AAR_RES = os.path.join(TARGET, 'aar-res')
LIBS = os.path.join(TARGET, 'libs')
CLASSES = os.path.join(TARGET, 'classes')
CLASSES_LIST = os.path.join(LIBS, 'aar-classes.lst')
MERGED_JAR = os.path.join(LIBS, 'aar-classes.jar')
RES_OUT = os.path.join(TARGET, 'res')
R_OUT = os.path.join(TARGET, 'generated-sources', 'r')
TEST_CONFIG_DIR = os.path.join(TARGET, 'generated-test-resources', 'robolectric')

LSTAR = '0x01010647'   # android:lStar, API 31: unknown to the API 29 framework-res
MIN_DROPPED_API = 30   # res folders qualified -v30 and above are left out


def log(msg):
    print('prepare: ' + msg, file=sys.stderr)


def sha1_of(*parts):
    h = hashlib.sha1()
    for p in parts:
        h.update(p.encode() if isinstance(p, str) else p)
        h.update(b'\0')
    return h.hexdigest()


def file_sha1(path):
    h = hashlib.sha1()
    with open(path, 'rb') as f:
        for chunk in iter(lambda: f.read(1 << 20), b''):
            h.update(chunk)
    return h.hexdigest()


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write(path, text):
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def script_hash():
    return sha1_of(read(os.path.abspath(__file__)))


# ---------------------------------------------------------------- libraries

def aar_name(path):
    """group_artifact-version, from the path in the local Maven repository."""
    base = os.path.basename(path)[:-len('.aar')]
    parts = os.path.normpath(path).split(os.sep)
    if len(parts) >= 4:
        group = '.'.join(parts[-4:-3])
        return group + '_' + base
    return base


def manifest_package(manifest_path):
    m = re.search(r'<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"', read(manifest_path), re.S)
    return m.group(1) if m else None


def api_of_folder(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return int(m.group(1)) if m else 0


def extract_jars(jars, out_dir, listing):
    """Unpacks the classes of the given jars into out_dir (first one wins; service files
    are joined) and lists what it wrote in listing."""
    written = []
    seen = set()
    if os.path.isfile(listing):  # take away what an earlier run put there
        for rel in read(listing).splitlines():
            try:
                os.remove(os.path.join(out_dir, rel))
            except OSError:
                pass
        os.remove(listing)
    for jar in jars:
        with zipfile.ZipFile(jar) as zin:
            for info in zin.infolist():
                n = info.filename
                if n.endswith('/') or '..' in n.split('/'):
                    continue
                if n.upper() == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', n, re.I):
                    continue
                dest = os.path.join(out_dir, n)
                if n in seen:
                    if n.startswith('META-INF/services/'):
                        with open(dest, 'ab') as f:
                            f.write(b'\n' + zin.read(n))
                    continue
                seen.add(n)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, 'wb') as f:
                    f.write(zin.read(n))
                written.append(n)
    write(listing, '\n'.join(written) + '\n')


def jar_from_list(base, listing, out):
    tmp = out + '.tmp'
    with zipfile.ZipFile(tmp, 'w', zipfile.ZIP_STORED) as z:
        for rel in read(listing).split():
            z.write(os.path.join(base, rel), rel)
    os.replace(tmp, out)


def uses_own_r(dest, pkg):
    """True when the library's classes refer to its R class (so aapt must write one)."""
    if not pkg:
        return False
    needle = (pkg.replace('.', '/') + '/R$').encode()
    jars = [os.path.join(dest, 'classes.jar')]
    libdir = os.path.join(dest, 'libs')
    if os.path.isdir(libdir):
        jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar')]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.endswith('.class') and needle in z.read(n):
                    return True
    return False


ATTR_ELEM = re.compile(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', re.S)
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)
MACRO = re.compile(r'\s*<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def fix_styleable(m):
    head, body, tail = m.group(1), m.group(2), m.group(3)
    seen = set()

    def one(am):
        a = am.group(0)
        nm = re.search(r'\bname="([^"]+)"', a)
        name = nm.group(1) if nm else None
        if name == 'android:lStar':
            return ''
        if name in seen:
            return ''
        seen.add(name)
        if name and name.startswith('android:'):
            a = re.sub(r'\s+format="[^"]*"', '', a)
        return a
    return head + ATTR_ELEM.sub(one, body) + tail


def rewrite_values(text, macros):
    text = MACRO.sub('', text)
    # <id name="x"/> -> <item type="id" name="x"/>
    text = re.sub(r'<id(\s+name="[^"]+")\s*/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id(\s+name="[^"]+")\s*>\s*</id>', r'<item type="id"\1/>', text)
    # fraction dimens (30%) -> <item type="dimen" format="fraction">
    text = re.sub(r'<dimen(\s+name="[^"]+")\s*>([^<]*%)</dimen>',
                  r'<item type="dimen"\1 format="fraction">\2</item>', text)
    text = STYLEABLE.sub(fix_styleable, text)
    # top-level android:lStar declarations and style items
    text = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s*<item\s+name="android:lStar"\s*>[^<]*</item>', '', text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    if '@macro/' not in text:
        return text
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def rewrite_other(text, macros):
    text = re.sub(r'(?<![+:\w])@id/', '@+id/', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return inline_macros(text, macros)


def prepare_libraries(aars, key):
    shutil.rmtree(AARS, ignore_errors=True)
    shutil.rmtree(AAR_RES, ignore_errors=True)
    os.makedirs(AARS)
    os.makedirs(AAR_RES)
    os.makedirs(LIBS, exist_ok=True)
    jars = []
    libs = []  # (name, package, res dir or None, has R entries)
    for aar in aars:
        name = aar_name(aar)
        dest = os.path.join(AARS, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        if os.path.isfile(os.path.join(dest, 'classes.jar')):
            jars.append(os.path.join(dest, 'classes.jar'))
        libdir = os.path.join(dest, 'libs')
        if os.path.isdir(libdir):
            jars += sorted(os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar'))
        pkg = manifest_package(os.path.join(dest, 'AndroidManifest.xml'))
        res = os.path.join(dest, 'res')
        has_res = os.path.isdir(res) and any(os.listdir(res))
        libs.append((name, pkg, res if has_res else None, uses_own_r(dest, pkg)))
    log('unpacking the classes of %d AARs into target/classes' % len(aars))
    extract_jars(jars, CLASSES, CLASSES_LIST)
    jar_from_list(CLASSES, CLASSES_LIST, MERGED_JAR)

    # res: copy (without -v30+ folders), then rewrite
    macros = {}
    copied = []
    for name, pkg, res, has_r in libs:
        if not res:
            continue
        out = os.path.join(AAR_RES, name)
        for folder in sorted(os.listdir(res)):
            if api_of_folder(folder) >= MIN_DROPPED_API:
                continue
            shutil.copytree(os.path.join(res, folder), os.path.join(out, folder))
        if os.path.isdir(out):
            copied.append((name, pkg, out))
            for folder in os.listdir(out):
                if folder.startswith('values'):
                    for fn in os.listdir(os.path.join(out, folder)):
                        for mm in MACRO.finditer(read(os.path.join(out, folder, fn))):
                            macros[mm.group(1)] = mm.group(2).strip()
    for _, _, out in copied:
        for folder in os.listdir(out):
            fdir = os.path.join(out, folder)
            for fn in os.listdir(fdir):
                if not fn.endswith('.xml'):
                    continue
                p = os.path.join(fdir, fn)
                t = read(p)
                n = rewrite_values(t, macros) if folder.startswith('values') else rewrite_other(t, macros)
                if n != t:
                    write(p, n)
    # precedence for aapt (first -S wins): material first, then the others
    copied.sort(key=lambda c: (0 if c[1] == 'com.google.android.material' else 1, c[0]))
    with open(os.path.join(AAR_RES, 'libs.txt'), 'w') as f:
        for name, pkg, out in copied:
            f.write('res %s %s\n' % (pkg, out))
        for name, pkg, res, uses_r in libs:
            if uses_r:
                f.write('pkg %s\n' % pkg)
    write(os.path.join(LIBS, 'libs.stamp'), key + '\n')


def libraries(aar_list):
    aars = [p for p in read(aar_list).strip().split(os.pathsep) if p.endswith('.aar')]
    if not aars:
        sys.exit('prepare: no .aar listed in %s' % aar_list)
    key = sha1_of(script_hash(), *sorted(aars))
    stamp = os.path.join(LIBS, 'libs.stamp')
    if (os.path.isfile(stamp) and read(stamp).strip() == key and os.path.isfile(CLASSES_LIST)
            and os.path.isfile(os.path.join(AAR_RES, 'libs.txt'))):
        if os.path.isfile(MERGED_JAR) and all(os.path.isfile(os.path.join(CLASSES, rel)) for rel in read(CLASSES_LIST).split()):
            return key
    t0 = time.time()
    prepare_libraries(aars, key)
    log('libraries ready in %.1f s' % (time.time() - t0))
    return key


# ---------------------------------------------------------------- app

def tree_fingerprint(paths):
    items = []
    for p in paths:
        if os.path.isfile(p):
            st = os.stat(p)
            items.append('%s|%d|%d' % (p, st.st_size, st.st_mtime_ns))
        elif os.path.isdir(p):
            for d, dirs, files in os.walk(p):
                dirs.sort()
                for fn in sorted(files):
                    fp = os.path.join(d, fn)
                    st = os.stat(fp)
                    items.append('%s|%d|%d' % (fp, st.st_size, st.st_mtime_ns))
        else:
            items.append(p + '|absent')
    return items


def add_lstar(java):
    """Puts android:lStar back into R.styleable.ColorStateListItem, shifting indices."""
    m = re.search(r'(public static (?:final )?int\[\] ColorStateListItem\s*=\s*\{)([^}]*)(\})', java)
    if not m or LSTAR in m.group(2):
        return java
    ids = [x.strip() for x in m.group(2).split(',') if x.strip()]
    old = list(ids)
    ids.append(LSTAR)
    ids.sort(key=lambda x: int(x, 16))
    pos = ids.index(LSTAR)
    body = '\n            ' + ', '.join(ids) + '\n        '
    java = java[:m.start()] + m.group(1) + body + m.group(3) + java[m.end():]

    def shift(fm):
        idx = int(fm.group(2))
        return fm.group(1) + str(idx + 1 if idx >= pos else idx) + fm.group(3)
    java = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+)(;)', shift, java)
    decl = re.search(r'\n(\s*)public static (?:final )?int ColorStateListItem_\w+\s*=\s*\d+;', java)
    field = 'public static int ColorStateListItem_android_lStar=%d;' % pos
    if decl:
        java = java[:decl.start()] + '\n' + decl.group(1) + field + java[decl.start():]
    else:
        java = java[:m.start()] + field + '\n        ' + java[m.start():]
    assert len(old) + 1 == len(ids)
    return java


def app(app_id, framework_res, libkey):
    manifest = os.environ.get('APP_MANIFEST') or os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    res = os.environ.get('APP_RES') or os.path.join(ROOT, 'src', 'main', 'res')
    assets = os.environ.get('APP_ASSETS') or os.path.join(ROOT, 'src', 'main', 'assets')
    if not os.path.isfile(manifest):
        sys.exit('prepare: no manifest at %s' % manifest)
    apk = os.path.join(RES_OUT, 'resources.ap_')
    props = os.path.join(TEST_CONFIG_DIR, 'com', 'android', 'tools', 'test_config.properties')
    key = sha1_of(script_hash(), libkey, app_id, framework_res,
                  *tree_fingerprint([manifest, res, assets]))
    stamp = os.path.join(RES_OUT, 'aapt.stamp')
    if (os.path.isfile(stamp) and read(stamp).strip() == key and os.path.isfile(apk)
            and os.path.isdir(R_OUT) and os.path.isfile(props)):
        return
    t0 = time.time()
    os.makedirs(RES_OUT, exist_ok=True)
    text = read(manifest).replace('${applicationId}', app_id)
    pkg = manifest_package(manifest)
    if not pkg:
        sys.exit('prepare: the manifest names no package')
    if app_id != pkg:
        # Named as a Gradle build names it: the resource table takes the application id (so
        # getIdentifier(name, type, packageName) finds the app's resources), relative class names
        # keep the manifest's package, and R stays in it (--custom-package below).
        text = re.sub(r'(android:name=")\.', r'\g<1>' + pkg + '.', text)
        text = text.replace('package="%s"' % pkg, 'package="%s"' % app_id, 1)
    man_copy = os.path.join(RES_OUT, 'AndroidManifest.xml')
    write(man_copy, text)

    lib_res, pkgs = [], []
    for line in read(os.path.join(AAR_RES, 'libs.txt')).splitlines():
        kind, rest = line.split(' ', 1)
        if kind == 'res':
            lib_res.append(rest.split(' ', 1)[1])
        elif rest not in pkgs and rest != pkg:
            pkgs.append(rest)

    r_tmp = R_OUT + '.tmp'
    shutil.rmtree(r_tmp, ignore_errors=True)
    os.makedirs(r_tmp)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--non-constant-id', '-M', man_copy, '-I', framework_res, '-J', r_tmp,
           '-F', apk + '.tmp']
    if os.path.isdir(res):
        cmd += ['-S', res]
    for r in lib_res:
        cmd += ['-S', r]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if pkgs:
        cmd += ['--extra-packages', ':'.join(pkgs)]
    if app_id != pkg:
        cmd += ['--custom-package', pkg]
    p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout)
        sys.exit('prepare: aapt failed (exit %d)' % p.returncode)
    for d, _, files in os.walk(r_tmp):
        for fn in files:
            if fn == 'R.java':
                fp = os.path.join(d, fn)
                t = read(fp)
                n = add_lstar(re.sub(r'[ \t]*/\*\*.*?\*/[ \t]*\n', '', t, flags=re.S))
                if n != t:
                    write(fp, n)
    shutil.rmtree(R_OUT, ignore_errors=True)
    os.makedirs(os.path.dirname(R_OUT), exist_ok=True)
    os.replace(r_tmp, R_OUT)
    os.replace(apk + '.tmp', apk)
    os.makedirs(os.path.dirname(props), exist_ok=True)
    write(props, 'android_resource_apk=%s\n' % os.path.abspath(apk))
    write(stamp, key + '\n')
    log('aapt done in %.1f s (package %s, runs as %s)' % (time.time() - t0, pkg, app_id))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--application-id', required=True)
    ap.add_argument('--aar-list', required=True, help='file with the AAR paths, path-separated')
    ap.add_argument('--framework-res', required=True)
    a = ap.parse_args()
    libkey = libraries(a.aar_list)
    app(a.application_id, a.framework_res, libkey)


if __name__ == '__main__':
    main()
