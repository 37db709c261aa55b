#!/usr/bin/env python3
"""Build step: unzips the AARs that Maven copied, puts their classes on the compile classpath,
rewrites what Debian's aapt (v1) cannot read in their resources, and runs aapt to make R and
the resource apk; the test AARs' classes go to the test classes.
Usage: aapt.py <basedir> <aar dir> <classes dir> <gen dir> <apk> [<test aar dir> <test classes dir>]"""
import os, re, sys, glob, shutil, zipfile, subprocess

base, aars, classes, gen, apk = sys.argv[1:6]
work = os.path.join(os.path.dirname(apk), 'aar-res')
shutil.rmtree(work, ignore_errors=True)
res_dirs, packages = [], []

def unzip_classes(z, dest):
    for jar in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]:
        with zipfile.ZipFile(z.open(jar)) as j:
            for n in j.namelist():
                if n.endswith('.class') and not n.startswith('META-INF/'):
                    j.extract(n, dest)

for aar in sorted(glob.glob(os.path.join(sys.argv[6], '*.aar')) if len(sys.argv) > 7 else []):
    with zipfile.ZipFile(aar) as z:
        unzip_classes(z, sys.argv[7])

for aar in sorted(glob.glob(os.path.join(aars, '*.aar'))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        unzip_classes(z, classes)
        names = z.namelist()
        if 'R.txt' in names and z.read('R.txt').strip():
            packages.append(re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode())
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if res:
            dest = os.path.join(work, name)
            for n in res:
                z.extract(n, dest)
            res_dirs.append(os.path.join(dest, 'res'))

def fix(path):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    new = re.sub(r'\s*<item name="android:lStar"[^>]*>[^<]*</item>|\s*<attr name="android:lStar"/>', '', text)
    new = re.sub(r'\s*android:lStar="[^"]*"', '', new)
    new = re.sub(r'<id name="(\w+)"\s*/>', r'<item type="id" name="\1"/>', new)
    if new != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(new)

for d in res_dirs:
    for path in glob.glob(os.path.join(d, '*', '*.xml')):
        fix(path)

os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
       '-I', '/usr/share/android-framework-res/framework-res.apk',
       '-A', os.path.join(base, 'src/main/assets'), '-J', gen, '-F', apk,
       '-S', os.path.join(base, 'src/main/res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['--extra-packages', ':'.join(packages)]
sys.exit(subprocess.call(cmd))
