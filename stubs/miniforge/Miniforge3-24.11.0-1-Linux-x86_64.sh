#!/bin/bash
# Stand-in for the Miniforge installer and for conda, which cannot be had here.
# One file, two roles. Run under its installer name with "-b -p <dir>" it lays out a Miniforge folder
# (<dir>/bin/python, bin/conda, bin/activate, conda-meta, envs, etc, .condarc) and copies itself to
# <dir>/bin/conda. Run as bin/conda it answers the conda subcommands the plug-in runs. Environments are
# real virtual environments of the machine's python3 (--system-site-packages, so the machine's pyarrow,
# pandas, numpy, cryptography and websockets are visible); a package that is not there yet is installed
# with pip. The runtime packages solrevex-ai-runtime and altair-aitools-runtime are the SDK stand-in
# (stubs/python), linked into each environment with a .pth file; conda and conda-auth are this file.
""":"
if [ -x "$(dirname "$0")/python" ]; then exec "$(dirname "$0")/python" "$0" "$@"; fi
exec python3 "$0" "$@"
":"""
import argparse
import fnmatch
import json
import os
import re
import shlex
import shutil
import subprocess
import sys
import urllib.parse

CONDA_VERSION = "24.11.0"
ME = os.path.abspath(sys.argv[0])
ROOT = os.path.dirname(os.path.dirname(ME))
SDK_ENV_VAR = "PEL_SDK_STANDIN_DIR"
LIST_KEYS = {"channels", "denylist_channels", "default_channels", "envs_dirs", "pkgs_dirs", "allowlist_channels",
             "pinned_packages", "create_default_packages"}
OWN_PACKAGES = {"conda", "conda-auth"}
SDK_PACKAGES = {"solrevex-ai-runtime", "altair-aitools-runtime"}
SUCCESS_COMPARE = "Success. All the packages in the specification file are present in the environment with matching version."


class CondaError(Exception):
	pass


# ---- small helpers -------------------------------------------------------------------------------------

def norm(name):
	return re.sub(r"[-_.]+", "-", name).lower()


def write(path, text, mode=None):
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, "w") as f:
		f.write(text)
	if mode:
		os.chmod(path, mode)


def scalar(s):
	s = s.strip()
	if len(s) >= 2 and s[0] == s[-1] and s[0] in "'\"":
		return s[1:-1]
	if s.startswith("[") and s.endswith("]"):
		return [scalar(x) for x in s[1:-1].split(",") if x.strip()]
	if s.lower() in ("true", "false"):
		return s.lower() == "true"
	return s


def yaml_load(text):
	"""The YAML of env.yml and .condarc files: "key: value", "key:" with "- item" lists, "- pip:" sub-lists."""
	data, key, sub, sub_indent = {}, None, None, 0
	for raw in text.splitlines():
		line = re.sub(r"(^|\s)#.*$", "", raw).rstrip()
		if not line.strip():
			continue
		indent, s = len(line) - len(line.lstrip()), line.strip()
		if (s == "-" or s.startswith("- ")) and key is not None:
			item = s[1:].strip()
			if sub is not None and indent > sub_indent:
				sub.append(scalar(item))
				continue
			if not isinstance(data.get(key), list):
				data[key] = []
			sub = None
			if item.endswith(":"):
				sub, sub_indent = [], indent
				data[key].append({item[:-1].strip(): sub})
			else:
				data[key].append(scalar(item))
		elif indent == 0 and ":" in s:
			key, _, value = s.partition(":")
			key, sub = key.strip(), None
			data[key] = scalar(value) if value.strip() else []
	return data


def yaml_dump(data):
	out = []
	for k, v in data.items():
		if isinstance(v, list):
			out.append("%s:%s" % (k, "" if v else " []"))
			out.extend("  - %s" % x for x in v)
		else:
			out.append("%s: %s" % (k, str(v).lower() if isinstance(v, bool) else v))
	return "\n".join(out) + "\n" if out else ""


def read_config(path):
	if not os.path.isfile(path):
		return {}
	with open(path) as f:
		return yaml_load(f.read())


def settings():
	"""The system .condarc, then the user's, lists merged."""
	merged = {}
	for path in (os.path.join(ROOT, ".condarc"), os.path.join(os.path.expanduser("~"), ".condarc")):
		for k, v in read_config(path).items():
			if isinstance(v, list):
				merged[k] = [x for x in v if x not in merged.get(k, [])] + merged.get(k, [])
			else:
				merged[k] = v
	return merged


# ---- versions and match specs ---------------------------------------------------------------------------

def vkey(v):
	return [(int(p), "") if p.isdigit() else (-1, p) for p in re.findall(r"\d+|[a-z]+", str(v).lower())]


def vcmp(a, b):
	ka, kb = vkey(a), vkey(b)
	n = max(len(ka), len(kb))
	ka, kb = ka + [(0, "")] * (n - len(ka)), kb + [(0, "")] * (n - len(kb))
	return (ka > kb) - (ka < kb)


def parse_spec(spec):
	"""conda match spec: "name", "name=1.2" (1.2.*), "name==1.2", "name>=1,<2", "name 1.2.*", "name=1.2=build"."""
	m = re.match(r"([A-Za-z0-9_.\-]+)\s*(.*)", spec.strip())
	if not m:
		raise CondaError("InvalidMatchSpec: Invalid spec '%s'" % spec)
	name, ver = norm(m.group(1)), m.group(2).strip()
	if ver.startswith("=") and not ver.startswith("=="):
		ver = ver[1:].split("=")[0].rstrip("*").rstrip(".") + "*"
	elif ver:
		ver = ver.split()[0]
	return name, ver


def term_ok(version, term):
	op, ver = re.match(r"(==|!=|>=|<=|>|<|~=|=)?(.*)", term.strip()).groups()
	if ver.endswith("*"):
		pre = vkey(ver.rstrip("*").rstrip("."))
		same = vkey(version)[:len(pre)] == pre
		return not same if op == "!=" else same
	c = vcmp(version, ver)
	return {"": c == 0, "=": c == 0, "==": c == 0, "!=": c != 0, ">=": c >= 0, "<=": c <= 0, ">": c > 0,
	        "<": c < 0, "~=": c >= 0 and term_ok(version, ver.rsplit(".", 1)[0] + ".*")}[op or ""]


def matches(version, constraint):
	if version is None:
		return False
	return not constraint or any(all(term_ok(version, t) for t in alt.split(",")) for alt in constraint.split("|"))


def pip_spec(name, constraint):
	terms = []
	for t in filter(None, constraint.split(",")):
		op, ver = re.match(r"(==|!=|>=|<=|>|<|~=|=)?(.*)", t.strip()).groups()
		op = "==" if op in (None, "", "=") else op
		terms.append(op + (ver.rstrip("*").rstrip(".") + ".*" if ver.endswith("*") else ver))
	return name + ",".join(terms)


def pinned_version(constraint):
	m = re.search(r"(\d[\w.]*)", constraint or "")
	return m.group(1).rstrip(".") if m else "0.0.0"


# ---- environments ---------------------------------------------------------------------------------------

def envs_dirs():
	dirs = [d for d in os.environ.get("CONDA_ENVS_PATH", "").split(os.pathsep) if d]
	dirs += settings().get("envs_dirs", [])
	dirs.append(os.path.join(ROOT, "envs"))
	return [os.path.abspath(os.path.expanduser(d)) for d in dirs]


def is_env(prefix):
	return os.path.isdir(os.path.join(prefix, "conda-meta"))


def find_env(name=None, prefix=None, must_exist=True):
	if prefix:
		path = os.path.abspath(prefix)
	elif name is None:
		path = os.environ.get("CONDA_PREFIX") or ROOT
	elif name in ("base", "root"):
		path = ROOT
	elif os.sep in name:
		path = os.path.abspath(name)
	else:
		found = [os.path.join(d, name) for d in envs_dirs() if is_env(os.path.join(d, name))]
		if not found and must_exist:
			raise CondaError("EnvironmentNameNotFound: Could not find conda environment: %s" % name)
		path = found[0] if found else os.path.join(envs_dirs()[0], name)
	if must_exist and not is_env(path):
		raise CondaError("EnvironmentLocationNotFound: Not a conda environment: %s" % path)
	return path


def all_envs():
	envs = [ROOT]
	for d in envs_dirs():
		for n in sorted(os.listdir(d)) if os.path.isdir(d) else []:
			p = os.path.join(d, n)
			if is_env(p) and p not in envs:
				envs.append(p)
	return envs


def env_python(prefix):
	return os.path.join(prefix, "bin", "python")


def site_packages(prefix):
	return os.path.join(prefix, "lib", "python%d.%d" % sys.version_info[:2], "site-packages")


def history(prefix):
	os.makedirs(os.path.join(prefix, "conda-meta"), exist_ok=True)
	with open(os.path.join(prefix, "conda-meta", "history"), "a") as f:
		f.write("# cmd: conda %s\n" % " ".join(sys.argv[1:]))


def records(prefix):
	meta, result = os.path.join(prefix, "conda-meta"), {}
	for f in sorted(os.listdir(meta)) if os.path.isdir(meta) else []:
		if f.endswith(".json"):
			with open(os.path.join(meta, f)) as fp:
				r = json.load(fp)
			result[r["name"]] = (os.path.join(meta, f), r)
	return result


def record(prefix, name, version, channel):
	old = records(prefix).get(name)
	if old:
		os.remove(old[0])
	write(os.path.join(prefix, "conda-meta", "%s-%s-stand_in.json" % (name, version)),
	      json.dumps({"name": name, "version": version, "build": "stand_in", "channel": channel}))


def sdk_dir():
	if os.environ.get(SDK_ENV_VAR):
		return os.environ[SDK_ENV_VAR]
	path = os.path.join(ROOT, "etc", "pel-sdk-standin")
	return open(path).read().strip() if os.path.isfile(path) else None


def make_python(prefix):
	"""Makes the environment a virtual environment of the machine's Python (once); its pip is the machine's."""
	if os.path.exists(env_python(prefix)):
		return
	subprocess.run([sys.executable, "-m", "venv", "--system-site-packages", "--without-pip", prefix], check=True,
	               stdout=sys.stderr)
	for pip in ("pip", "pip3"):
		write(os.path.join(prefix, "bin", pip), "#!/bin/sh\n# pip of a conda stand-in environment: the machine's "
		      "pip module run by this environment's python\nexec \"$(dirname \"$0\")/python\" -m pip \"$@\"\n", 0o755)


def installed(prefix, names):
	"""Versions of the given distributions as the environment's Python sees them ("python" is Python itself)."""
	code = ("import importlib.metadata as m, json, platform, sys\nr = {'python': platform.python_version()}\n"
	        "for n in sys.argv[1:]:\n    try: r[n] = m.version(n)\n    except m.PackageNotFoundError: pass\n"
	        "print(json.dumps(r))")
	out = subprocess.run([env_python(prefix), "-s", "-E", "-c", code] + list(names), capture_output=True, text=True)
	if out.returncode != 0:
		raise CondaError("CondaError: cannot read the packages of %s: %s" % (prefix, out.stderr.strip()))
	return json.loads(out.stdout)


def link_sdk(prefix, name, constraint):
	"""Installs a runtime package: the SDK stand-in on the path, and the metadata of the version asked for."""
	sdk = sdk_dir()
	if not sdk or not os.path.isdir(sdk):
		raise CondaError("PackagesNotFoundError: %s needs the SDK stand-in (stubs/python); set %s" % (name, SDK_ENV_VAR))
	write(os.path.join(site_packages(prefix), "_pel_sdk_standin.pth"), sdk + "\n")
	version = pinned_version(constraint)
	info = os.path.join(site_packages(prefix), "%s-%s.dist-info" % (name.replace("-", "_"), version))
	for old in os.listdir(site_packages(prefix)):
		if old.startswith(name.replace("-", "_") + "-") and old.endswith(".dist-info"):
			shutil.rmtree(os.path.join(site_packages(prefix), old))
	write(os.path.join(info, "METADATA"), "Metadata-Version: 2.1\nName: %s\nVersion: %s\nSummary: stand-in: the "
	      "SDK stand-in at %s\n" % (name, version, sdk))
	write(os.path.join(info, "INSTALLER"), "conda\n")
	return version


# ---- channels -------------------------------------------------------------------------------------------

def channel_urls(channel):
	if channel == "defaults":
		return ["https://repo.anaconda.com/pkgs/main", "https://repo.anaconda.com/pkgs/r"]
	return [channel.rstrip("/")] if "://" in channel else ["https://conda.anaconda.org/" + channel.strip("/")]


def channels_of(given, override):
	channels = list(given or []) + ([] if override else settings().get("channels", ["conda-forge"]))
	denied = {u for c in settings().get("denylist_channels", []) for u in channel_urls(c)}
	for c in channels:
		if any(u in denied for u in channel_urls(c)):
			raise CondaError("ChannelDenied: Channel not allowed: %s" % c)
	return channels


def channel_dir(channel):
	if not channel.startswith("file:"):
		return None
	path = urllib.parse.unquote(urllib.parse.urlparse(channel).path)
	if not os.path.isdir(path):
		raise CondaError("UnavailableInvalidChannel: The channel is not accessible or is invalid.\n  channel url: %s"
		                 % channel)
	return path


def channel_packages(path):
	"""(name, version, folder) of the package files of a local channel: wheels, sdists, .conda and .tar.bz2."""
	for folder, _, files in os.walk(path):
		for f in sorted(files):
			try:
				if f.endswith(".whl"):
					name, version = f.split("-")[:2]
				elif f.endswith((".conda", ".tar.bz2")):
					name, version, _ = f[:-6 if f.endswith(".conda") else -8].rsplit("-", 2)
				elif f.endswith((".tar.gz", ".zip")):
					name, version = f[:-7 if f.endswith(".tar.gz") else -4].rsplit("-", 1)
				else:
					continue
			except ValueError:
				continue
			yield norm(name), version, folder


# ---- installing -----------------------------------------------------------------------------------------

def install(prefix, specs, channels, offline):
	"""Installs conda specs: Python is the machine's, conda/conda-auth are this stand-in, the runtime packages are
	the SDK stand-in, everything else comes from pip (local channels as --find-links)."""
	make_python(prefix)
	wanted = [parse_spec(s) for s in specs if s.strip()]
	have = installed(prefix, [n for n, _ in wanted])
	for name, constraint in wanted:
		if name == "python" and not matches(have["python"], constraint):
			raise CondaError("PackagesNotFoundError: python%s is not available; the stand-in has the machine's Python %s"
			                 % (constraint, have["python"]))
	links = []
	for c in channels:
		d = channel_dir(c)
		if d:
			links += [d] + [os.path.join(d, s) for s in sorted(os.listdir(d)) if os.path.isdir(os.path.join(d, s))]
	missing = [(n, c) for n, c in wanted if n not in OWN_PACKAGES | SDK_PACKAGES and not matches(have.get(n), c)]
	if missing:
		cmd = [env_python(prefix), "-m", "pip", "install", "--disable-pip-version-check", "--no-input"]
		cmd += (["--no-index"] if offline else []) + [a for d in links for a in ("--find-links", d)]
		if subprocess.run(cmd + [pip_spec(n, c) for n, c in missing], stdout=sys.stderr).returncode != 0:
			raise CondaError("PackagesNotFoundError: The following packages are not available from current channels:"
			                 "\n\n" + "\n".join("  - %s%s" % (n, c) for n, c in missing))
		have = installed(prefix, [n for n, _ in wanted])
	channel = channels[0] if channels else "conda-forge"
	for name, constraint in wanted:
		if name in OWN_PACKAGES:
			version = CONDA_VERSION
		elif name in SDK_PACKAGES:
			version = link_sdk(prefix, name, constraint)
		elif not matches(have.get(name), constraint):
			raise CondaError("UnsatisfiableError: %s%s (found %s)" % (name, constraint, have.get(name)))
		else:
			version = have[name]
		record(prefix, name, version, channel)
		print("  %-30s %s" % (name, version))
	history(prefix)


def read_spec_files(files):
	specs = []
	for path in files or []:
		with open(path) as f:
			specs += [l.split("#")[0].strip() for l in f if l.split("#")[0].strip() and not l.startswith("@")]
	return specs


# ---- subcommands ----------------------------------------------------------------------------------------

def cmd_config(a):
	if a.system:
		path = os.path.join(ROOT, ".condarc")
	elif a.env:
		path = os.path.join(os.environ.get("CONDA_PREFIX") or ROOT, ".condarc")
	else:
		path = a.file or os.path.join(os.path.expanduser("~"), ".condarc")
	cfg = read_config(path) if (a.system or a.env or a.file) else settings()
	if a.show is not None or a.get is not None:
		keys = a.show or a.get or list(cfg)
		for key in keys:
			if a.show is not None:
				sys.stdout.write(yaml_dump({key: cfg[key]}) if key in cfg else "")
			elif isinstance(cfg.get(key), list):
				for item in reversed(cfg[key]):
					print("--add %s %r" % (key, item))
			elif key in cfg:
				print("--set %s %s" % (key, cfg[key]))
		return
	cfg = read_config(path)

	def seq(key):
		if key not in LIST_KEYS:
			raise CondaError("CondaValueError: Key '%s' is not a known sequence parameter." % key)
		return cfg.setdefault(key, [])

	for key, value in a.set or []:
		if key in LIST_KEYS:
			raise CondaError("CondaValueError: Key '%s' is not a known primitive parameter." % key)
		cfg[key] = scalar(value)
	for key, item in a.append or []:
		if item in seq(key):
			sys.stderr.write("Warning: '%s' already in '%s' list, moving to the bottom\n" % (item, key))
			cfg[key].remove(item)
		cfg[key].append(item)
	for key, item in a.prepend or []:
		if item in seq(key):
			sys.stderr.write("Warning: '%s' already in '%s' list, moving to the top\n" % (item, key))
			cfg[key].remove(item)
		cfg[key].insert(0, item)
	for key, item in a.remove or []:
		if item not in (cfg.get(key) if isinstance(cfg.get(key), list) else []):
			raise CondaError("CondaKeyError: '%s': '%s' is not in the '%s' key of the config file" % (key, item, key))
		cfg[key].remove(item)
	for key in a.remove_key or []:
		if key not in cfg:
			raise CondaError("CondaKeyError: '%s': key '%s' is not in the config file" % (key, key))
		del cfg[key]
	write(path, yaml_dump(cfg))


def hook_text():
	return ("export CONDA_EXE=%s\nexport _CONDA_ROOT=%s\nconda() {\n"
	        "    case \"$1\" in\n"
	        "        activate|deactivate) local _out; _out=\"$(\"$CONDA_EXE\" shell.bash \"$@\")\" || return $?; "
	        "eval \"$_out\";;\n"
	        "        *) \"$CONDA_EXE\" \"$@\";;\n"
	        "    esac\n}\n") % (shlex.quote(os.path.join(ROOT, "bin", "conda")), shlex.quote(ROOT))


def cmd_shell(a):
	if a.action == "hook":
		sys.stdout.write(hook_text())
		return
	path = [p for p in os.environ.get("PATH", "").split(os.pathsep)
	        if not os.environ.get("CONDA_PREFIX") or p != os.path.join(os.environ["CONDA_PREFIX"], "bin")]
	level = int(os.environ.get("CONDA_SHLVL") or 0)
	if a.action == "deactivate":
		print("export PATH=%s\nunset CONDA_PREFIX CONDA_DEFAULT_ENV CONDA_PROMPT_MODIFIER\nexport CONDA_SHLVL=%d"
		      % (shlex.quote(os.pathsep.join(path)), max(level - 1, 0)))
		return
	name = a.env[0] if a.env else "base"
	prefix = find_env(prefix=name) if os.sep in name else find_env(name)
	shown = "base" if prefix == ROOT else name
	print("export PATH=%s\nexport CONDA_PREFIX=%s\nexport CONDA_DEFAULT_ENV=%s\nexport CONDA_SHLVL=%d\n"
	      "export CONDA_PROMPT_MODIFIER=%s" % (shlex.quote(os.pathsep.join([os.path.join(prefix, "bin")] + path)),
	                                           shlex.quote(prefix), shlex.quote(shown), level + 1,
	                                           shlex.quote("(%s) " % shown)))


def cmd_init(a):
	profile = os.path.join(ROOT, "etc", "profile.d", "conda.sh")
	write(profile, hook_text())
	block = ("# >>> conda initialize >>>\nif [ -f %s ]; then . %s; fi\n# <<< conda initialize <<<\n"
	         % (shlex.quote(profile), shlex.quote(profile)))
	for shell in a.shells or ["bash"]:
		rc = os.path.join(os.path.expanduser("~"), {"bash": ".bashrc", "zsh": ".zshrc"}.get(shell, ".profile"))
		old = open(rc).read() if os.path.isfile(rc) else ""
		new = re.sub(r"# >>> conda initialize >>>.*?# <<< conda initialize <<<\n", lambda m: block, old, flags=re.S)
		new = new if new != old or block in old else old + ("\n" if old and not old.endswith("\n") else "") + block
		print("%-15s%s" % ("no change" if new == old else "modified", rc))
		if new != old:
			write(rc, new)


def cmd_env_list(a):
	envs = all_envs()
	if a.json:
		print(json.dumps({"envs": envs}, indent=2))
		return
	print("# conda environments:\n#")
	for p in envs:
		name = "base" if p == ROOT else os.path.basename(p) if os.path.dirname(p) in envs_dirs() else ""
		print("%-25s%s  %s" % (name, "*" if p == os.environ.get("CONDA_PREFIX") else " ", p))


def cmd_env_create(a):
	with open(a.file) as f:
		spec = yaml_load(f.read())
	name = a.name or spec.get("name")
	if not name and not a.prefix:
		raise CondaError("CondaValueError: the environment file has no name, give --name")
	prefix = find_env(name, a.prefix, must_exist=False)
	if os.path.exists(prefix):
		raise CondaError("CondaValueError: prefix already exists: %s" % prefix)
	deps = spec.get("dependencies") or []
	channels = channels_of(spec.get("channels") or [], False)
	os.makedirs(os.path.join(prefix, "conda-meta"))
	try:
		install(prefix, [d for d in deps if isinstance(d, str)], channels, a.offline)
		pip = [x for d in deps if isinstance(d, dict) for x in d.get("pip", [])]
		if pip and subprocess.run([env_python(prefix), "-m", "pip", "install", "--disable-pip-version-check",
		                           "--no-input"] + [p for x in pip for p in shlex.split(str(x))],
		                          stdout=sys.stderr, cwd=os.path.dirname(os.path.abspath(a.file))).returncode != 0:
			raise CondaError("CondaEnvException: Pip failed")
	except BaseException:
		shutil.rmtree(prefix, ignore_errors=True)
		raise
	print("#\n# To activate this environment, use\n#\n#     $ conda activate %s\n#" % (name or prefix))


def cmd_create(a):
	prefix = find_env(a.name, a.prefix, must_exist=False)
	if prefix == ROOT:
		raise CondaError("CondaValueError: The target prefix is the base prefix. Aborting.")
	if os.path.exists(prefix):
		shutil.rmtree(prefix)
	os.makedirs(os.path.join(prefix, "conda-meta"))
	specs = a.packages + read_spec_files(a.file)
	if specs:
		install(prefix, specs, channels_of(a.channel, a.override_channels), a.offline)
	history(prefix)


def cmd_install(a):
	prefix = find_env(a.name, a.prefix)
	specs = a.packages + read_spec_files(a.file)
	if not specs:
		raise CondaError("CondaValueError: too few arguments, must supply command line package specs or --file")
	install(prefix, specs, channels_of(a.channel, a.override_channels), a.offline)


def cmd_remove(a):
	prefix = find_env(a.name, a.prefix)
	if prefix == ROOT:
		raise CondaError("CondaEnvironmentError: cannot remove root environment")
	if not a.all:
		raise CondaError("CondaValueError: this stand-in removes whole environments only (--all)")
	shutil.rmtree(prefix)
	print("Remove all packages in environment %s" % prefix)


def cmd_compare(a):
	prefix = find_env(a.name, a.prefix)
	with open(a.file) as f:
		wanted = [parse_spec(d) for d in yaml_load(f.read()).get("dependencies") or [] if isinstance(d, str)]
	have = installed(prefix, [n for n, _ in wanted])
	have.update({n: r["version"] for n, (_, r) in records(prefix).items() if n in OWN_PACKAGES})
	problems = ["%s not found" % n if have.get(n) is None else
	            "%s found but mismatch. Specification pkg: %s%s, Running pkg: %s %s" % (n, n, c, n, have[n])
	            for n, c in wanted if not matches(have.get(n), c)]
	print("\n".join(problems) if problems else SUCCESS_COMPARE)
	return 1 if problems else 0


def cmd_list(a):
	prefix = find_env(a.name, a.prefix)
	print("# packages in environment at %s:\n#\n# %-23s %-25s %-10s %s" % (prefix, "Name", "Version", "Build", "Channel"))
	for name, (_, r) in sorted(records(prefix).items()):
		if not a.regex or re.search(a.regex, name):
			print("%-25s %-25s %-10s %s" % (name, r["version"], r["build"], r["channel"]))


def cmd_search(a):
	found = []
	for c in channels_of(a.channel, a.override_channels):
		d = channel_dir(c)
		found += [(n, v, c) for n, v, _ in (channel_packages(d) if d else []) if fnmatch.fnmatch(n, norm(a.query))]
	if not found:
		raise CondaError("PackagesNotFoundError: The following packages are not available from current channels:"
		                 "\n\n  - %s" % a.query)
	print("# %-23s %-25s %s" % ("Name", "Version", "Channel"))
	for n, v, c in found:
		print("%-25s %-25s %s" % (n, v, c))


def cmd_auth(a):
	if "conda-auth" not in records(ROOT):
		sys.stderr.write("usage: conda [-h] [-v] [--no-plugins] [-V] COMMAND ...\n"
		                 "conda: error: argument COMMAND: invalid choice: 'auth'\n")
		return 2
	path = os.path.join(ROOT, "etc", "conda-auth-tokens.json")
	tokens = json.load(open(path)) if os.path.isfile(path) else {}
	if a.action == "login":
		if not a.token:
			raise CondaError("CondaAuthError: a token is needed (--token)")
		tokens[a.channel] = a.token
	elif a.channel not in tokens:
		raise CondaError("CondaAuthError: Unable to find information about logged in session for %s" % a.channel)
	else:
		del tokens[a.channel]
	write(path, json.dumps(tokens), 0o600)
	print("Successfully logged %s %s" % ("into" if a.action == "login" else "out of", a.channel))


def cmd_activate(a):
	raise CondaError("CondaError: Run 'conda init' before 'conda %s'" % a.command)


def conda(argv):
	parser = argparse.ArgumentParser(prog="conda")
	parser.add_argument("-V", "--version", action="version", version="conda %s" % CONDA_VERSION)
	sub = parser.add_subparsers(dest="command", required=True)

	def command(name, func, env=True, channels=False, **kw):
		p = sub.add_parser(name, **kw)
		p.set_defaults(func=func)
		p.add_argument("-y", "--yes", action="store_true")
		p.add_argument("-q", "--quiet", action="store_true")
		p.add_argument("--json", action="store_true")
		if env:
			p.add_argument("-n", "--name")
			p.add_argument("-p", "--prefix")
		if channels:
			p.add_argument("-c", "--channel", action="append")
			p.add_argument("--override-channels", action="store_true")
			p.add_argument("--offline", action="store_true")
		return p

	p = command("config", cmd_config, env=False)
	for flag in ("--system", "--env"):
		p.add_argument(flag, action="store_true")
	p.add_argument("--file")
	p.add_argument("--show", nargs="*")
	p.add_argument("--get", nargs="*")
	p.add_argument("--set", nargs=2, action="append")
	p.add_argument("--append", nargs=2, action="append")
	p.add_argument("--prepend", "--add", nargs=2, action="append")
	p.add_argument("--remove", nargs=2, action="append")
	p.add_argument("--remove-key", action="append")
	command("init", cmd_init, env=False).add_argument("shells", nargs="*")
	for shell in ("shell.bash", "shell.zsh", "shell.posix"):
		p = command(shell, cmd_shell, env=False)
		p.add_argument("action", choices=["hook", "activate", "deactivate"])
		p.add_argument("env", nargs="*")
	for name in ("activate", "deactivate"):
		command(name, cmd_activate, env=False).add_argument("env", nargs="*")
	env = sub.add_parser("env").add_subparsers(dest="env_command", required=True)
	p = env.add_parser("create")
	p.set_defaults(func=cmd_env_create)
	p.add_argument("-f", "--file", default="environment.yml")
	p.add_argument("-n", "--name")
	p.add_argument("-p", "--prefix")
	p.add_argument("-y", "--yes", action="store_true")
	p.add_argument("-q", "--quiet", action="store_true")
	p.add_argument("--offline", action="store_true")
	p = env.add_parser("list")
	p.set_defaults(func=cmd_env_list)
	p.add_argument("--json", action="store_true")
	for name, func in (("create", cmd_create), ("install", cmd_install)):
		p = command(name, func, channels=True)
		p.add_argument("--file", action="append")
		p.add_argument("packages", nargs="*")
	command("remove", cmd_remove).add_argument("--all", action="store_true")
	p = command("compare", cmd_compare)
	p.add_argument("file")
	command("list", cmd_list).add_argument("regex", nargs="?")
	command("search", cmd_search, env=False, channels=True).add_argument("query")
	p = command("auth", cmd_auth, env=False)
	p.add_argument("action", choices=["login", "logout"])
	p.add_argument("channel")
	p.add_argument("--token")
	a = parser.parse_args(argv)
	return a.func(a) or 0


# ---- installer ------------------------------------------------------------------------------------------

def find_sdk():
	"""The SDK stand-in: $PEL_SDK_STANDIN_DIR, else a stubs/python folder beside or above this installer."""
	if os.environ.get(SDK_ENV_VAR):
		return os.environ[SDK_ENV_VAR]
	d = os.path.dirname(os.path.realpath(ME))
	while True:
		if os.path.isdir(os.path.join(d, "stubs", "python")):
			return os.path.join(d, "stubs", "python")
		if os.path.dirname(d) == d:
			return None
		d = os.path.dirname(d)


def install_miniforge(argv):
	global ROOT
	parser = argparse.ArgumentParser(prog=os.path.basename(ME))
	parser.add_argument("-b", action="store_true", help="batch mode (the only mode of this stand-in)")
	parser.add_argument("-p", default=os.path.join(os.path.expanduser("~"), "miniforge3"))
	parser.add_argument("-u", action="store_true", help="update an existing installation")
	a = parser.parse_args(argv)
	if not a.b:
		raise CondaError("ERROR: this stand-in installs in batch mode only (-b)")
	ROOT = os.path.abspath(os.path.expanduser(a.p))
	if os.path.exists(ROOT) and not a.u:
		raise CondaError("ERROR: File or directory already exists: '%s'\n"
		                 "If you want to update an existing installation, use the -u option." % ROOT)
	print("PREFIX=%s" % ROOT)
	subprocess.run([sys.executable, "-m", "venv", "--system-site-packages", "--without-pip", ROOT], check=True)
	for venv_script in ("Activate.ps1", "activate.csh", "activate.fish"):
		os.remove(os.path.join(ROOT, "bin", venv_script))
	shutil.copyfile(ME, os.path.join(ROOT, "bin", "conda"))
	os.chmod(os.path.join(ROOT, "bin", "conda"), 0o755)
	for script, line in (("activate", 'conda activate "$@"'), ("deactivate", "conda deactivate")):
		write(os.path.join(ROOT, "bin", script), "# Stand-in for Miniforge's bin/%s (see bin/conda): source it.\n"
		      "eval \"$(%s shell.bash hook)\" || return $?\n%s\n"
		      % (script, shlex.quote(os.path.join(ROOT, "bin", "conda")), line), 0o755)
	os.makedirs(os.path.join(ROOT, "envs"), exist_ok=True)
	record(ROOT, "conda", CONDA_VERSION, "conda-forge")
	record(ROOT, "python", "%d.%d.%d" % sys.version_info[:3], "conda-forge")
	history(ROOT)
	if find_sdk():
		write(os.path.join(ROOT, "etc", "pel-sdk-standin"), os.path.abspath(find_sdk()) + "\n")
	if not os.path.exists(os.path.join(ROOT, ".condarc")):
		write(os.path.join(ROOT, ".condarc"), yaml_dump({"channels": ["conda-forge"]}))
	print("installation finished.")


def main():
	try:
		if os.path.basename(ME).startswith("Miniforge3-"):
			return install_miniforge(sys.argv[1:]) or 0
		return conda(sys.argv[1:])
	except CondaError as e:
		sys.stderr.write("%s\n" % e)
		return 1


if __name__ == "__main__":
	sys.exit(main())
