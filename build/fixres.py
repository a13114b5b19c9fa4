"""Makes a library's res/ readable by Debian's older aapt2 against framework-res of API 29:
inlines <macro> values, drops folders qualified -v31 and above, drops android:lStar."""
import os, re, shutil, sys

res = sys.argv[1]
for d in os.listdir(res):
    m = re.search(r'-v(\d+)(-|$)', d)
    if m and int(m.group(1)) >= 31:
        shutil.rmtree(os.path.join(res, d))
files = [os.path.join(dp, f) for dp, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    text = open(f, encoding='utf-8').read()
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[name] = value.strip()
for f in files:
    text = open(f, encoding='utf-8').read()
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
    new = new.replace('<attr name="android:lStar"/>', '')
    if new != text:
        open(f, 'w', encoding='utf-8').write(new)
